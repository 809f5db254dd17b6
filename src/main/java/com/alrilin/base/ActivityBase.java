/*
 * Base Activity that bundles shared helpers: stack-based method logging, a debuggable-flag check,
 * a one-at-a-time background file download, a rolling on-screen log, resource lookup by name and
 * version-dependent hiding of system bars. A download moves from downloadFile, which posts its
 * setup to the UI thread, into FileDownloadTask, whose worker thread reports the outcome through
 * the static listener. The static field fdt is set when a task is created and cleared in
 * onPostExecute, so it gates new downloads. The log helper keeps its lines and its pending UI
 * update in static fields shared across instances.
 */
package com.alrilin.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBase extends Activity {

	public static class Debug {
		public static boolean doLog = true;
		public static String getMethodName(final int depth) {
			final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			// Indexes straight into the current stack, so a depth beyond the array length throws
			// ArrayIndexOutOfBoundsException.
			final StackTraceElement e = ste[depth];
			return e.getMethodName();
		}

		public static void logMethod(final Object that, final int number) {
			final String name = that.getClass().getName();
			// lastIndexOf gives -1 when there is no dot, so adding 1 keeps the whole name;
			// "a.b.Foo" becomes "Foo".
			final int lastDot = name.lastIndexOf('.') + 1;
			final String line = "#" + number + " " + name.substring(lastDot) + "." + getMethodName(4) + "()" + " pid=" + android.os.Process.myPid();
			// Only the Log call is gated, so the line string is built even when logging is off.
			if (doLog) Log.v("ShineDebug", line);
		}
	}

	/**
	 * Returns true only when FLAG_DEBUGGABLE is set; any failure in the package lookup is printed
	 * and yields false.
	 */
	public static boolean isDebuggable(final Context context) {
		boolean rc = false;
		try {
		    final PackageInfo pi =
		    	context.getPackageManager()
		    	.getPackageInfo(context.getPackageName(), 0);
		    	final int flags = pi.applicationInfo.flags;
		    if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		        rc = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * onResult is called from doInBackground, so it runs on the worker thread, with the success
	 * flag and the full URL.
	 */
	public static abstract class OnDownloadResultListener {
		public abstract void onResult(boolean successFlag, String url);
	}
	/**
	 * A single static slot shared by every download; downloadFile replaces it just before starting
	 * a task.
	 */
	static OnDownloadResultListener listener = null;

	public static class FileDownloadTask<Result> extends AsyncTask<Pair<String, String>, Float, Result> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(final Result result) {
			// Clearing fdt on the UI thread is what lets downloadFile accept the next request.
			fdt = null;
		}


		@Override
		protected void onProgressUpdate(final Float... progress) {
			// The value arrives already scaled to percent, e.g. 2048 of 8192 bytes gives 25.0.
			final String progressMessage =
					Float.toString(progress[0])+"% completed";
			Log.i("FileDownload", progressMessage);
		}

		@Override
		protected Result doInBackground(final Pair<String, String>... params) {
			try{
				final URL url = new URL(params[0].first);
				final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("GET");
			    connection.setDoOutput(false);
			    connection.connect();

				final File outputFile = new File(params[0].second);
				// An existing file is deleted first so the stream writes a fresh file.
				if(outputFile.exists()){
			          outputFile.delete();
			    }

				final File dir = outputFile.getParentFile();
				if(dir != null) dir.mkdirs();
				final FileOutputStream fos = new FileOutputStream(outputFile);

			    // getContentLength returns -1 when the server sends no length.
			    int totalLength = connection.getContentLength();
				int readLength = 0;
				Log.d("FileDownload", String.format("sized %d over %s", totalLength, url));

			   InputStream is = connection.getInputStream();
			   byte[] buffer = new byte[4096];
			   int len1 = 0;
			   // Copies in 4096-byte chunks until read returns -1, publishing the running
			   // percentage after each chunk.
			   while ((len1 = is.read(buffer)) != -1) {
				    fos.write(buffer, 0, len1);
				    readLength += len1;
				    publishProgress(100f * readLength / totalLength);
			   }
			   fos.close();
			   is.close();
			   connection.disconnect();
			   // Success is reported only after both streams are closed and the connection
			   // dropped.
			   if (listener != null) listener.onResult(true, params[0].first);


			}
			catch(final Exception e){
				// Any exception, from URL parsing to I/O, reports failure for the same URL.
				if (listener != null) listener.onResult(false, params[0].first);
				Log.e("FileDownload", e.getMessage());
			}
			return null;
		}

	};
	/**
	 * Non-null from task creation until onPostExecute; downloadFile refuses new work while it is
	 * set.
	 */
	private static FileDownloadTask<Integer> fdt = null;


	public static <K,V> Pair<K,V> autoPair(final K t, final V v) {
    	return new Pair<K,V>(t, v);
    }

	/**
	 * Returns false only when a download is already pending; true means setup was posted, not that
	 * the download worked. A rejected path is reported later through the listener.
	 */
	public static boolean downloadFile(final Activity ctx, final String url, final String fileName, final OnDownloadResultListener listener) {
		if (fdt != null) return false;
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				fdt = new FileDownloadTask<Integer>();
				String fullUrl = "http://";
				if (!url.startsWith(fullUrl) && !url.startsWith("https://"))
					fullUrl += url;
				else
					fullUrl = url;

				final File baseDir = ctx.getExternalFilesDir(null);
				String pathName = baseDir.getPath() + "/";
				// A null name falls back to "download.bin"; a name starting with "/" appends
				// nothing, leaving the path at the files directory itself.
				if (fileName == null)
					pathName += "download.bin";
				else
					if (!fileName.startsWith("/")) pathName += fileName;
				// Canonical resolution rejects names such as "../x" that would land outside the
				// app's external files directory.
				if (!isInsideDir(baseDir, new File(pathName))) {
					Log.e("Download", "file name outside of files directory: " + fileName);
					fdt = null;
					if (listener != null) listener.onResult(false, fullUrl);
					return;
				}
				final Pair<String, String> pair = autoPair(fullUrl, pathName);
				// The listener is stored only after the path passes, so a rejected request does
				// not replace it.
				ActivityBase.listener = listener;
				if (fdt.execute(pair) == null) Log.wtf("Download", "task is null");
			}
		});
		return true;
	}

	/**
	 * Canonical paths resolve ".." and links; appending the separator stops "/files2" from
	 * matching base "/files". An IOException counts as outside.
	 */
	private static boolean isInsideDir(final File dir, final File file) {
		try {
			final String base = dir.getCanonicalPath();
			final String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (final IOException e) {
			return false;
		}
	}


    /**
     * These fields are static and shared by every instance, while the method synchronizes only on
     * the calling instance.
     */
    private static List<String> logLines = new ArrayList<String>();
    private static StringBuilder logStringBuilder = new StringBuilder();
    private static String logChunk = null;
    private static Runnable logRunnable = null;
    public synchronized void appendLogText(final String txt, final TextView logTextView) {
        if (logTextView==null) return;

        // Number of lines that fit, e.g. height 300 and line height 20 give 15; before layout the
        // height is 0, giving 0.
        final int maxLines = logTextView.getHeight() / logTextView.getLineHeight();
        if (txt!=null) {
            if (txt.length()>0)
                logLines.add(txt);
            // Each call drops at most one oldest line; an empty string drops one without adding,
            // and null clears everything.
            if (logLines.size() > maxLines || txt.length() == 0) {
                if (logLines.size() > 1)
                    logLines.remove(0);
                else if (logLines.size() > 0)
                    logLines.clear();
            }
        } else
            logLines.clear();

        logStringBuilder.setLength(0);
        // Empty entries are skipped and a newline is appended where missing, so each entry shows
        // on its own line.
        for (int i=0, size=logLines.size(); i<size; ++i) {
            final String s = logLines.get(i);
            if (s.length() != 0)
                logStringBuilder.append(s.endsWith("\n") ? s : (s+"\n"));
        }

        // While an update is still queued, the new text, which holds every line, replaces the
        // pending chunk instead of posting another Runnable. The Runnable takes the chunk, resets
        // it and clears logRunnable so the next call posts again.
        if (logRunnable!=null)
        	logChunk = logStringBuilder.toString();
        else {
        	logChunk = logStringBuilder.toString();
        	// The Runnable keeps the TextView passed to the call that posted it; later calls only
        	// update logChunk.
        	runOnUiThread(logRunnable = new Runnable() { @Override public void run() {
        		final String text = logChunk;
        		logChunk = "";
        		logTextView.setText(text);
        		logRunnable = null;
        	} });
        }
    }

	public int getResIdByName(final String type, final String name) {
		return getResIdByName(getPackageName(), type, name);
	}

    /**
     * Loads "<package>.R", picks the nested class whose name after "$" equals type (e.g. "id"
     * matches R$id) and reads the static int field name. Any missing class or field is printed and
     * gives 0.
     */
    public static int getResIdByName(final String packageName, final String type, final String name) {
        int id = 0;
        try {
            final Class<?> rClass =  Class.forName(packageName + ".R");
            final Class<?>[] classes = rClass.getClasses();
            Class<?> desireClass = null;
            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(type)) {
                    desireClass = classes[i];
                    break;
                }
            }
            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);

            Log.d("getResIdByName()", "R."+type+"."+name+" = "+id);
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void hideSystemUI_ICS() {
        final View decorView = getWindow().getDecorView();
        // Low-profile mode only dims the system bars; it does not hide them.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void hideSystemUI_KK() {
        // KitKat only!  "Immersive" mode
        final View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides both bars, which come back briefly on a swipe, while the
        // layout flags keep content laid out as if the bars were absent.
        decorView.setSystemUiVisibility(  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN     );
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void hideSystemUI_HC() {
        // Does nothing below Honeycomb; otherwise it picks the variant by the running SDK level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // pre ICS
            final View decorView = getWindow().getDecorView();
            // Resets to visible before applying low profile.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            hideSystemUI_ICS();         // ICS
        } else {
            hideSystemUI_KK();         // KitKat only!  "Immersive" mode
        }
    }

    public <T extends View> T findViewByName(final String name) {
    	// The cast is unchecked, so a view of another type fails with ClassCastException where the
    	// result is assigned.
    	return (T) findViewById(getResIdByName("id", name));
    }
}
