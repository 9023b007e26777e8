/*
 * Runs one HTTP GET at a time on a worker thread. fetch waits for the earlier request, builds the
 * URL from a base and a payload, and starts the worker running run, which fills result with the
 * response body. The flags busy, failed and cancelled are shared between the calling thread and
 * the worker. closeConnection sets cancelled, which run checks between each blocking step so that
 * it can stop early.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
	public Thread worker;
	public String url;
	public HttpConnection connection;
	public InputStream inputStream = null;
	public String result;
	public boolean busy;
	public boolean cancelled;
	public boolean failed;
	public static String userAgent = "AppClient/1.0";
	public static String carrierDeviceId = null;

	{
		this.worker = null;
		this.connection = null;
		this.busy = false;
		this.cancelled = false;
		this.failed = false;
	}

	public final void closeConnection() {
		// Setting cancelled first makes run stop at its next check. The stream and the connection
		// are closed in separate try blocks, so a failure on one still closes the other. Both lock
		// the connection, as run does while opening the stream.
		this.cancelled = true;
		if (this.connection != null) {
			try {
				synchronized (this.connection) {
					this.inputStream.close();
				}
			} catch (Exception exception) {
			}
			try {
				synchronized (this.connection) {
					this.connection.close();
				}
			} catch (Exception exception) {
			}
		}
		this.inputStream = null;
		this.connection = null;
		this.worker = null;
		System.gc();
		this.busy = false;
	}

	public final void clear() {
		closeConnection();
		this.result = null;
	}

	public final void fetch(String baseUrl, String payload) {
		System.gc();
		// Kept here, since dropping the request below forgets the worker.
		Thread previous = this.worker;
		// wait for a running request, dropping it once it is older than 30 seconds
		while (this.busy) {
			try {
				// The age is measured from LicenseValidator.lastRequestTime, not from when this
				// fetcher started.
				if (System.currentTimeMillis() - LicenseValidator.lastRequestTime > 30000) {
					closeConnection();
				}
				synchronized (this) {
					wait(50);
				}
			} catch (Exception exception) {
			}
		}
		// Base B and payload P give B?b=P&v=1. The payload is appended as given, without encoding.
		this.url = new StringBuffer().append(baseUrl).append("?b=").append(payload).toString();
		this.url = new StringBuffer().append(this.url).append("&v=1").toString();

		// Joining lets the old worker's finally block finish first, so it can't clear busy or the
		// connection after the new request has begun.
		if (previous != null) {
			try {
				previous.join();
			} catch (Exception exception) {
			}
		}
		this.busy = true;
		this.cancelled = false;
		this.failed = false;
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run() {
		if (this.url == null) {
			closeConnection();
			this.failed = true;
			this.busy = false;
			this.cancelled = false;
			return;
		}
		try {
			this.failed = false;
			if (this.cancelled) {
				this.busy = false;
			} else {
				// Mode 3 is Connector.READ_WRITE.
				this.connection = (HttpConnection) Connector.open(this.url, 3);
				if (this.cancelled) {
					this.busy = false;
				} else {
					this.connection.setRequestMethod("GET");
					this.connection.setRequestProperty("Connection", "close");
					if (userAgent != null) {
						this.connection.setRequestProperty("User-Agent", userAgent);
					}
					if (carrierDeviceId != null) {
						this.connection.setRequestProperty("CarrierDeviceId", carrierDeviceId);
					}
					if (this.cancelled) {
						this.busy = false;
					} else if (this.connection.getResponseCode() != 200) {
						// A status other than 200 marks the request failed and leaves result as it
						// was.
						closeConnection();
						this.failed = true;
						this.busy = false;
						this.cancelled = false;
					} else if (this.cancelled) {
						this.busy = false;
					} else {
						synchronized (this.connection) {
							this.inputStream = this.connection.openInputStream();
						}
						Thread.yield();
						if (this.cancelled) {
							this.busy = false;
						} else {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							byte[] buffer2 = new byte[16];
							int byteCount = 0;
							while (byteCount != -1) {
								if (this.cancelled) {
									this.busy = false;
									return;
								}
								// A chunk that is all zeros writes nothing and gives a byteCount
								// of 0, so the loop keeps going. It only ends when read returns
								// -1.
								for (int i = 0; i < 16; i++) {
									buffer2[i] = 0;
								}
								int bytesRead = this.inputStream.read(buffer2, 0, 16);
								if (this.cancelled) {
									this.busy = false;
									return;
								}
								if (bytesRead == -1) {
									break;
								}
								// the buffer is zeroed before each read, so trailing zero bytes are dropped
								int last = 15;
								while (last >= 0 && buffer2[last] == 0) {
									last--;
								}
								stream.write(buffer2, 0, last + 1);
								byteCount = last + 1;
							}
							if (this.cancelled) {
								this.busy = false;
							} else {
								// ByteArrayOutputStream.toString decodes the bytes with the
								// platform's default encoding.
								this.result = stream.toString();
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			// The finally block always clears busy, so the wait loop in fetch ends even after a
			// failure.
			this.failed = true;
			this.busy = false;
		} finally {
			closeConnection();
			this.worker = null;
			System.gc();
			this.busy = false;
		}
	}
}
