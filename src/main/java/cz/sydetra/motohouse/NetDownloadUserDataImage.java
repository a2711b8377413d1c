package cz.sydetra.motohouse;

import android.widget.ImageView;

/**
 * User data of a NetDownload job: the kind of download and the ImageView that shows its file.
 */
public class NetDownloadUserDataImage {
	private int type;
	private ImageView imageView;

	public void setType(int type) {
		this.type = type;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
}
