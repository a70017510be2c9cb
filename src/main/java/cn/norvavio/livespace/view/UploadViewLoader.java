/*
 * Loader with nothing to fetch: load goes straight to success with a null view object, and
 * terminate defers to DocumentLoader.
 */
package cn.norvavio.livespace.view;

public class UploadViewLoader extends DocumentLoader {
	public UploadViewLoader() {
	}

	@Override
	public void load() {
		this.viewData.isLoadingFile = true;
		this.viewData.isSucceeded = false;
		this.finishTime = null;

		this.viewData.isSucceeded = true;
		this.viewData.isLoadingFile = false;
		this.viewData.viewObject = null;
	}

	@Override
	public void terminate() {
		super.terminate();
	}
}
