/*
 * Connects to a remote node over HTTP. Each call is packed into a multipart POST to the configured
 * uri, and the response body is unpacked as the reply. A background thread started by init watches
 * the link: it pings after quiet periods and keeps pinging while the link is down, switching the
 * shared active flag that invoke3 checks. A failure in any call clears active and notifies that
 * thread, which then retries. done stops the loop by clearing running and notifying, then closes
 * the connection pool.
 */
package ru.miviza.avalanche.remote;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import ru.miviza.avalanche.AvalancheRemote;
import ru.miviza.avalanche.Messages;
import ru.miviza.util.Utils;

public class HttpRemote extends RemoteBrick implements Runnable {
	private static final long serialVersionUID = 7452113575329285690L;
	private PoolingHttpClientConnectionManager pool;
	private HttpClientBuilder builder;
	/**
	 * Caps both the total pooled connections and the connections to the single route; init reads
	 * it, so setMax must come before init.
	 */
	private int maxConnections = 64;
	private boolean running;
	private Thread thread;
	/**
	 * Both are in milliseconds: waitInterval is how long the monitor idles while connected and
	 * also the quiet period that triggers a ping; timeout is the pause between reconnect attempts.
	 */
	private long waitInterval, timeout;

	public HttpRemote() {
		port = 80;
		active = false;
		waitInterval = 300000L;
		timeout = 30000L;
	}

	public void setMax(String max){
		maxConnections = Integer.parseInt(max);
	}

	public void setWait(String wait){
		long v = Long.parseLong(wait);
		// Takes seconds and keeps only 30 to 600; for example "60" gives 60000 ms, while "20"
		// leaves the previous value, 300000 by default.
		if (29L < v && v < 601L) waitInterval = 1000*v;
	}

	public void setTimeout(String timeout){
		long v = Long.parseLong(timeout);
		// Takes seconds and keeps only 10 to 120, so "45" becomes 45000 ms and "5" is ignored.
		if (9L < v && v < 121L) this.timeout = 1000*v;
	}
	
	@Override
	public void init() {
		pool = new PoolingHttpClientConnectionManager();
		pool.setMaxTotal(maxConnections);
		pool.setDefaultMaxPerRoute(maxConnections);
		// server and port come from setUri, so the uri must be set before init.
		HttpHost h = new HttpHost(server, port);
		HttpRoute r = new HttpRoute(h);
		pool.setMaxPerRoute(r, maxConnections);
		builder = HttpClients.custom().setConnectionManager(pool);
		// запустим в потоке процедуру соединения с сервером
		thread = new Thread(this, getNodeName()+" - "+getName());
		thread.start();
	}

	@Override
	public void done() {
		running = false;
		active = false;
		// The notify wakes the monitor thread out of its wait, so it sees running is false and
		// exits instead of sleeping out the interval.
		synchronized (this) {
			notifyAll();
		}
		pool.close();
		pool.shutdown();
	}

	@Override
	public boolean isAvailable() {
		return active;
	}

	@Override
	public Object invoke3(Hashtable<String, Object> hashtable) throws Throwable {
		if (active) {
			try {
				hashtable.put("SYS0026",runtime.getName());
				// Tags the request with this JVM's runtime name before it is sent.
				return processResult(hashtable);
			} catch (HttpHostConnectException t) {
				// Marking the link down and waking the monitor makes it start reconnect pings at
				// once.
				active = false;
				wakeWaiters();
				throw t;
			}
		} else throw new AvalancheRemote(Messages.getErrorKey(0, 213),new Object[]{getName(), uri});
	}

	private void sendPing() throws Exception {
		// отправим серверу проверочный запрос
		byte[] b = "ping".getBytes();
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		hash.put("SYS0021","f");
		hash.put("SYS0022", new Class[]{b.getClass()});
		hash.put("SYS0023", new Object[]{b});
		// Goes straight to invokeRemote, bypassing the active check in invoke3 so it can run while
		// the link is down; a successful ping does not update timestamp.
		invokeRemote(hash); 
	}

	private void wakeWaiters() {
		if (!active) synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public Hashtable<String, Object> invokeRemote(Hashtable<String, Object> request) throws Exception {
		MultipartEntityBuilder mb = MultipartEntityBuilder.create();
		mb.addBinaryBody("data", Utils.pack(request));
		HttpPost post = new HttpPost(uri);
		post.setEntity(mb.build());

		CloseableHttpClient httpClient = builder.build();
		try {
			HttpResponse response = httpClient.execute(post);
			HttpEntity entity = response.getEntity();
			// читаем тело ответа полностью, и без длины (chunked); поток закрывается и при ошибке
			return Utils.unpack(EntityUtils.toByteArray(entity));
		} catch (Exception e) {
			// Any failure, including an unreadable reply, takes the link down; callers going
			// through invoke3 then get AvalancheRemote until a monitor ping succeeds.
			active = false;
			wakeWaiters();
			throw e;
		}
	}

	@Override
	public void run() {
		running = true;
		boolean soft = true;
		if (uri!=null) {
			while (running) {
				if (active) {
					// если уже подключены к серверу, подвиснем не нагружая сервер
					synchronized (this) {
						try {
							wait(waitInterval);
						} catch (Exception ignored) {
						}
					}
					// оторвались из ожидания, проверим был ли ответ от сервера
					if (active && running) {
						// timestamp is set only by calls completed through processResult, so a
						// ping is sent only when no real traffic arrived within the last interval.
						if (System.currentTimeMillis()-timestamp>waitInterval) {
							try {
								// запрос серверу чтобы "пробить соединение"
								sendPing();
							} catch (Exception e) {
								logger.error(Messages.getMessage(0, 202, 3, new Object[]{getName(),uri}));
								active= false;
								// Setting soft makes the next pass retry at once and log the
								// outcome, rather than waiting for timeout first.
								soft = true;
							}
						}
					}
				} else {
					// soft is true on the first pass and right after a lost ping, so that attempt
					// is immediate and logged; later attempts each wait for timeout and fail
					// silently, so a dead server gives one error line rather than one per retry.
					if (soft) {
						logger.info(Messages.getMessage(0, 203, 0, new Object[]{getName(),uri}));
					} else if (running) {
						synchronized (this) {
							try {
								wait(timeout);
							} catch (Exception ignored) {
							}
						}
					}
					if (running) {
						try {
							// отправим серверу проверочный запрос
							sendPing();
							active = true;
							logger.info(Messages.getMessage(0, 220, 0, new Object[]{getName(),remoteName,uri}));
						} catch (Exception e) {
							if (soft) logger.error(Messages.getMessage(0, 202, 3, new Object[]{getName(),uri}));
							active= false;
						}
						soft = false;
					}
				}
			}
			logger.info(Messages.getMessage(0, 210, 0, new Object[]{getName()}));
		} else {
			logger.error(Messages.getMessage(0, 211, 3, new Object[]{getName()}));
		}
	}

}
