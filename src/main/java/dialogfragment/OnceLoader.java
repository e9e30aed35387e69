package dialogfragment;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * The loader of the save, load and export dialogs. Its work runs once: a result (null too) that
 * arrives while the app is stopped is kept and reported on the next start, and a later start
 * never runs the work again, so a file is not written twice.
 */
abstract class OnceLoader<D> extends AsyncTaskLoader<D> {
	private D result;
	private boolean started, done;

	OnceLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		result = data;
		done = true;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		// AsyncTaskLoader does not load on its own; without forceLoad, loadInBackground never
		// runs. A later start reports the kept result or waits for the running work.
		if (done) {
			deliverResult(result);
		} else if (!started) {
			started = true;
			forceLoad();
		}
	}
}
