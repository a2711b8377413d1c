/*
 * Downloads a queue of URL-to-file jobs on an AsyncTask and reports the outcome to the hosting
 * Context, which must implement NetDownloadCallback. Callers queue jobs with addJob and then call
 * startDownload. The task first checks that the internet is reachable. For each job it then
 * resolves and probes the target path, copies the response body in 1 KB chunks, and records
 * success or an error text on the job. The callback fires from onPostExecute on normal completion,
 * or from onCancelled after a network failure or a user cancel, and in that case the jobs' target
 * files are then deleted.
 */
package cz.sydetra.core;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

public class NetDownload {

	private	Context		context = null;
	private NetDownloadCallback callback = null;

	/**
	 * Status codes handed to NetDownloadCallback: the task sends RET_OK or OTHER_ERROR from
	 * onPostExecute, and NETWORK_ERROR or TASK_INTERUPTED through lastError from onCancelled.
	 */
	public final long	DEF_RESULT_RET_OK				= 0L;
	public final long	DEF_RESULT_URL_FORMAT_ERROR		= 10L;
	public final long	DEF_RESULT_FILE_TARGET_ERROR	= 20L;
	public final long	DEF_RESULT_NETWORK_ERROR		= 30L;
	public final long	DEF_RESULT_TASK_INTERUPTED	 	= 40L;
	public final long	DEF_RESULT_OTHER_ERROR			= 99L;

	/**
	 * One queued download. Result turns true only after the whole body has been copied to Target,
	 * and Error holds a message prefixed with its failure kind. A null or empty Target is replaced
	 * by CheckTarget with a cache-directory path.
	 */
	public class NetDownloadJob {
		private String Source = null;
		private String Target = null;
		private boolean Result = false;
		private String Error = null;
		private Object UserData = null;

		public String getSource() {
			return Source;
		}
		public void setSource(String sourceLink) {
			this.Source = sourceLink;
		}
		public String getTarget() {
			return Target;
		}
		public void setTarget(String target) {
			this.Target = target;
		}
		public boolean isComplete() {
			return Result;
		}
		public void setResult(boolean result) {
			this.Result = result;
		}
		public String getError() {
			return Error;
		}
		public void setError(String error) {
			this.Error = error;
		}
		public Object getUserData() {
			return UserData;
		}
		public void setUserData(Object userData) {
			this.UserData = userData;
		}
	};

	// Net requests container
	protected ArrayList<NetDownloadJob> netDownItems;

	/**
	 * Set by the background task just before it cancels itself and read by onCancelled as the
	 * status to report; nothing here resets it between runs.
	 */
	private long lastError = DEF_RESULT_RET_OK;

	/**
	 * Implemented by the Context passed to the constructor; it receives the status code and the
	 * same job list the task worked on, so per-job results are read from the jobs.
	 */
	public static interface NetDownloadCallback {
		public void callbackNetDownload(long status, ArrayList<NetDownloadJob> jobs);
	}

	/**
	 * The context is cast to NetDownloadCallback, so a Context that does not implement it throws
	 * ClassCastException here.
	 */
	public NetDownload(Context context) {
		super();
		this.context = context;
		this.callback = (NetDownloadCallback)context;
		netDownItems = new ArrayList<NetDownloadJob>();
	}

	/**
	 * execute() runs onPreExecute, which shows the dialog, before returning, and AsyncTask
	 * requires it to be called on the UI thread.
	 */
	public boolean startDownload(boolean showProgressDialog) {
	    FileDownAsyncTask ftask = new FileDownAsyncTask(context, showProgressDialog);
	    ftask.execute();
	    return (ftask.getStatus() == AsyncTask.Status.RUNNING);
	}

	/**
	 * Resolves the job's target and tests that it is writable by creating and then deleting the
	 * file, so an existing file at that path is removed by the probe. On IOException the job gets
	 * an error and the download loop skips it. On success the resolved path is stored back on the
	 * job so the copy and deleteTargets use it.
	 */
	private boolean CheckTarget(NetDownloadJob job) {
		boolean result = false;

		String target = job.getTarget();

		if ((target == null) || (target.equalsIgnoreCase(""))) {
			target = getCacheTarget(job.getSource());
		}

		File fTarget = new File(target);
		try {
			fTarget.createNewFile();
			fTarget.delete();
		} catch (IOException e) {
			job.setResult(result);
			job.setError("Target is not writable!");
			return result;
		}

		job.setTarget(target);

		return true;
	}

	/**
	 * Names the file after the source's last path segment inside the cache directory, for example
	 * a source ending in /files/map.zip gives <cacheDir>/map.zip. With no path segment a random
	 * UUID becomes the name, while two sources with the same last segment map to one file.
	 */
	private String getCacheTarget(String source) {
		String outputDir = context.getCacheDir().toString() + File.separator;
		String filename = null;

		Uri uri = Uri.parse(source);
		filename = uri.getLastPathSegment();

		if ((filename == null) || (filename.equals(""))) {
			filename = outputDir + UUID.randomUUID();
		} else {
			filename = outputDir + filename;
		}

		return filename;
	}

	/**
	 * Jobs whose target was never resolved (null) are skipped; it runs after onCancelled has
	 * reported, so the callback still sees the partial files.
	 */
	public void deleteTargets() {
		ArrayList<NetDownloadJob> jobs = getJobs();
		for (NetDownloadJob job: jobs) {
			if (job.getTarget() != null) {
				File file = new File(job.getTarget());
				if (file.exists() == true) {
					file.delete();
				}
			}
		}
	}

	/**
	 * True only when a network is reported and the request to the fixed host answers HTTP 200; the
	 * connect timeout is 1.5 seconds, and any IOException, including a timeout, yields false. It
	 * does network I/O, so it is called from doInBackground.
	 */
	public static boolean hasActiveInternetConnection(Context context) {
	    boolean result = false;

	    if (isNetworkAvailable(context)) {
	        try {
	            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
	            urlc.setRequestProperty("User-Agent", "Test");
	            urlc.setRequestProperty("Connection", "close");
	            urlc.setConnectTimeout(1500);
	            urlc.connect();
	            if (urlc.getResponseCode() == 200) {        //getResponseCode() gives the HTTP response-header status code.
	                result = true;
	            }
	        } catch (IOException e) {    }
	    }

	    return result;
	}

	/**
	 * Only checks that an active network exists, not that it is connected or can reach the
	 * internet.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}

	/**
	 * digitGroups is the whole part of the base-1024 log of size: for 1536 the log is about 1.06,
	 * giving 1536/1024 formatted as "1.5 KB", while 500 gives "500 B". Zero or negative sizes
	 * return "0" with no unit.
	 */
	public String readableFileSize(long size, boolean sizeUnits) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + (sizeUnits ? " " + units[digitGroups] : "");
	}

	/**
	 * A null or empty target sends the file to the cache directory, chosen only when the task
	 * runs.
	 */
	public void addJob(String source, String target) {
		NetDownloadJob job = new NetDownloadJob();
		job.setSource(source);
		job.setTarget(target);

		netDownItems.add(job);
	}

	/**
	 * The userData object comes back unchanged on the job in the callback.
	 */
	public void addJob(String source, String target, Object userData) {
		NetDownloadJob job = new NetDownloadJob();
		job.setSource(source);
		job.setTarget(target);
		job.setUserData(userData);

		netDownItems.add(job);
	}

	/**
	 * Returns the live list rather than a copy, so caller changes affect what the task processes.
	 */
	public ArrayList<NetDownloadJob> getJobs() {
		return netDownItems;
	}

	public class FileDownAsyncTasc extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return null;
		}

	}

	/**
	 * Runs the queued jobs in order on a background thread and mirrors progress, counted in
	 * kilobytes, into an optional horizontal ProgressDialog.
	 */
	public class FileDownAsyncTask extends AsyncTask<Void, String, Boolean> {

		private Context mContext = null;
		private ProgressDialog mDialog = null;
		/**
		 * Set by the dialog's Cancel button on the UI thread and polled once per 1 KB chunk in the
		 * copy loop.
		 */
		private boolean cancelTask = false;
		private boolean mShowProgressDialog = false;
		private TextView messageView;

		public FileDownAsyncTask(Context context, boolean showProgressDialog) {
			super();
			this.mContext = context;
			this.mShowProgressDialog = showProgressDialog;
		}

		/**
		 * The dialog cannot be dismissed with the back key, so cancelling goes through its
		 * negative button. setProgressNumberFormat needs API 11, hence the version check, and the
		 * message text is shrunk so the long source and target lines fit.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mShowProgressDialog) {

				mDialog = new ProgressDialog(mContext);
				mDialog.setTitle("Downloading file...");
				mDialog.setIcon(android.R.drawable.ic_menu_save);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setMessage("Init download...");
				mDialog.setCancelable(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mDialog.setProgressNumberFormat("%1d/%2d KB");
				}
				mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelTask = true;
					}
				});
				mDialog.show();

				messageView = (TextView)mDialog.findViewById(android.R.id.message);
				messageView.setTextSize(12);
			}

		}

		/**
		 * Returns false without downloading when no internet is reachable, after cancelling so
		 * that NETWORK_ERROR is reported, or when the list is empty, which onPostExecute reports
		 * as OTHER_ERROR. A job failing its target check or throwing during transfer only marks
		 * that job, so the method still returns true.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			if (hasActiveInternetConnection(context) == false) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				lastError = DEF_RESULT_NETWORK_ERROR;
				// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, which
				// is how lastError reaches the callback.
				this.cancel(false);
				return false;
			}

			ArrayList<NetDownloadJob> jobs = getJobs();
			if(jobs.size() == 0) return false;

			for(int i = 0; i < jobs.size(); i++) {

				NetDownloadJob job  = jobs.get(i);

				if(CheckTarget(job) == false) {
					continue;
				}

				// A progress of "0" resets the bar, and the message shows this job's index and
				// paths.
				publishProgress(String.valueOf(0), "Downloading " + (i + 1) + "/" + jobs.size() + "\nS:" + job.getSource() + "\nT:" + job.getTarget());

				try {

					URL url = new URL(job.getSource());
					URLConnection mConnection = url.openConnection();
					mConnection.connect();

					// Content length is -1 when unknown, which makes the max 0; the max is in KB
					// to match the progress values published below.
					int lenghtOfFile = mConnection.getContentLength();
					if (mDialog != null) {
						mDialog.setMax(lenghtOfFile / 1024);
					}

			        // The body is read through a second connection opened by openStream; the first
			        // one only supplied the length.
			        InputStream input = new BufferedInputStream(url.openStream());
			        OutputStream output = new FileOutputStream(job.getTarget());

			        byte data[] = new byte[1024];
			        long total = 0;
			        int count;

			        while ((count = input.read(data)) != -1) {

						// A cancel request stops mid-file, and onCancelled then reports
						// TASK_INTERUPTED and deletes the target files, including this partial
						// one.
						if (cancelTask) {
							if (mDialog != null) {
								mDialog.setProgress(0);
							}
							lastError = DEF_RESULT_TASK_INTERUPTED;
							this.cancel(false);
							return false;
						}

			            total += count;

			            // second value (message) stays null, only the progress is updated
			            publishProgress(String.valueOf((int)(total / 1024)), null);

			            output.write(data, 0, count);
			        }

			        job.setResult(true);

			        output.flush();
			        output.close();
			        input.close();

				} catch (MalformedURLException e) {
					e.printStackTrace();
					job.setResult(false);
					job.setError("Net: " + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					job.setResult(false);
					job.setError("IO: " + e.getMessage());
				}
			}

			return true;
		}

		/**
		 * The callback runs before the target files are deleted.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mDialog != null) {
				mDialog.dismiss();
			}
			callback.callbackNetDownload(lastError, getJobs());
			deleteTargets();
		}

		/**
		 * Reached only when the task was not cancelled; true means the loop ran, not that every
		 * job succeeded, so callers check isComplete on each job.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mDialog != null) {
				mDialog.dismiss();
			}

			if (result) {
				callback.callbackNetDownload(DEF_RESULT_RET_OK, getJobs());
			} else {
				callback.callbackNetDownload(DEF_RESULT_OTHER_ERROR, getJobs());
			}
		}

		/**
		 * values[0] is a whole number of KB as text and values[1] a message or null; a null
		 * message leaves the current text in place.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			if(mDialog != null) {
				if (values[0] != null) {
					mDialog.setProgress(Integer.parseInt(values[0]));
				}
				if(values[1] != null) {
					mDialog.setMessage(values[1]);
				}
			}
		}

	}

}
