/*
 * Loader that fetches nothing: load marks viewData successful with a null view object, leaving
 * display to other code.
 */
package cn.norvavio.livespace.view;

public class WebLoader extends DocumentLoader {
	public WebLoader() {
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
