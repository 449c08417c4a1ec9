package android.support.v7.app;

/**
 * Stand-in for appcompat's ActionBar, which no registry here serves: hands the calls the app
 * makes on to the framework action bar (a theme without one leaves nothing to do).
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		if (bar != null) bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		if (bar != null) bar.setDisplayShowHomeEnabled(showHome);
	}

	public void hide() {
		if (bar != null) bar.hide();
	}
}
