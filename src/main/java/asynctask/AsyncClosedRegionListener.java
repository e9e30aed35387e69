/*
 * Receives the outcome of a region search: completeRegion with the found Region, or cancelRegion
 * when the search was cancelled or never initialised.
 */
package asynctask;

import android.graphics.Region;

import java.util.EventListener;

public interface AsyncClosedRegionListener extends EventListener {

	/**
	 * 選択領域の探索が完了した
	 * 
	 * @param region
	 */
	public abstract void completeRegion(Region region);

	/**
	 * 選択領域の探索がキャンセルされた
	 */
	public abstract void cancelRegion();

}
