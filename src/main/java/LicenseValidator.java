import javax.microedition.midlet.MIDlet;

/**
 * The licence check of the suite, shared by LicenseScreen and GloftGRAN. One validation asks the
 * server named by the JAD property License-URL through an HttpFetcher; the payload names the
 * application as MIDlet-Name-MIDlet-Version. Code 0 means the server answered 200, and its body
 * VALID is the only accepted verdict. A GloftGRAN that hands itself in gets onValidationTick while
 * a validation is pending, until its result is cleaned up.
 */
public final class LicenseValidator implements Runnable {
	public static long lastRequestTime;
	public MIDlet midlet;
	public String url;
	public String payload;
	public HttpFetcher fetcher;
	public volatile boolean finished;
	public int resultCode;
	public boolean licenseValid;

	public LicenseValidator(MIDlet owner) {
		this.midlet = owner;
		this.url = owner.getAppProperty("License-URL");
		this.payload = new StringBuffer().append(owner.getAppProperty("MIDlet-Name")).append('-').append(owner.getAppProperty("MIDlet-Version")).toString();
	}

	public final synchronized void beginValidation() {
		lastRequestTime = System.currentTimeMillis();
		this.finished = false;
		this.fetcher = new HttpFetcher();
		this.fetcher.fetch(this.url, this.payload);
		new Thread(this).start();
	}

	/**
	 * Watches one fetch: records its result once it has ended, and ticks GloftGRAN until the
	 * result is cleaned up or a new validation replaces this one.
	 */
	public final void run() {
		HttpFetcher fetch = this.fetcher;
		while (true) {
			synchronized (this) {
				if (fetch != this.fetcher) {
					return;
				}
				// failed is set after busy is cleared on a non-200 answer, so both are awaited.
				if (!this.finished && !fetch.busy && (fetch.failed || fetch.result != null)) {
					this.resultCode = fetch.failed ? 1 : 0;
					this.licenseValid = !fetch.failed && "VALID".equals(fetch.result.trim());
					this.finished = true;
				}
			}
			if (this.midlet instanceof GloftGRAN) {
				((GloftGRAN) this.midlet).onValidationTick();
			}
			try {
				Thread.sleep(50);
			} catch (Exception exception) {
			}
		}
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	public final boolean isLicenseValid() {
		return this.licenseValid;
	}

	/**
	 * Releases the fetch; the result code and the verdict stay readable.
	 */
	public final synchronized void cleanup() {
		if (this.fetcher != null) {
			this.fetcher.clear();
		}
		this.fetcher = null;
		this.finished = false;
	}
}
