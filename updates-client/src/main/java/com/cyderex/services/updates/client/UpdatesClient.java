/*
 * Checks a list of update URLs over HTTP, optionally through a proxy with username and password,
 * and turns the first usable response into an UpdatesStatus for the configured current version. A
 * caller fills in the nested Builder and then calls getStatus. getStatus builds a new HTTP client
 * from the proxy settings, fetches each URL in order and passes the response body to the
 * UpdatesStatus parser. A built instance never changes, and every failure path ends in
 * UpdatesStatus.NO_UPDATES rather than an exception.
 */
package com.cyderex.services.updates.client;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class UpdatesClient {

	/**
	 * Current version of the running software; UpdatesStatus reports only versions strictly higher
	 * than this, and a null value leaves every report empty.
	 */
	private final String version;

	private final List<String> urls;

	private final HttpHost proxy;

	private final Credentials proxyCredentials;

	public static Builder newBuilder() {
		return new Builder();
	}

	private UpdatesClient(Builder builder) {
		this.version = builder.version;
		// ImmutableList.copyOf snapshots the builder's list, so later changes to the caller's list
		// do not reach this client; it throws NullPointerException if urls was never set or holds
		// a null element.
		this.urls = ImmutableList.copyOf(builder.urls);
		this.proxy = builder.proxy;
		this.proxyCredentials = builder.proxyCredentials;
	}

	/*
	 * Tries each URL in turn and returns the status read from the first one
	 * that answers successfully; any failure falls back to NO_UPDATES.
	 */
	public UpdatesStatus getStatus() {
		CloseableHttpClient httpClient = null;
		try {
			// A new client is built per call and closed in the finally block below, so no
			// connections outlive one status check.
			httpClient = createHttpClient();
			for (String url : urls) {
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = httpClient.execute(get);
					int statusCode = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					// Any status other than 200, or a response with no entity, falls through to
					// the next URL.
					if (statusCode == 200 && entity != null) {
						InputStream in = null;
						try {
							in = entity.getContent();
							return new UpdatesStatus(version, in);
						} catch (Throwable e) {
							// A body that cannot be read or parsed moves on to the next URL; the
							// finally block closes the stream on this path and after the
							// successful return.
							continue;
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
								}
							}
						}
					}
				} catch (Throwable th) {
				}
			}
		} catch (Throwable th) {
		} finally {
			try {
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (IOException e) {
			}
		}
		// Reached when the URL list is empty, when every URL fails, or when creating the client
		// throws.
		return UpdatesStatus.NO_UPDATES;
	}

	private CloseableHttpClient createHttpClient() throws Throwable {
		// Values are in milliseconds: 10 seconds to connect and 30 seconds of socket inactivity,
		// which limit how long one URL can stall the loop.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(10000).setSocketTimeout(30000).build();
		HttpClientBuilder builder = HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfig);
		if (proxy != null) {
			builder.setProxy(proxy);
			// Credentials are scoped to the proxy's host and port only, and they go unused when no
			// proxy was set.
			if (proxyCredentials != null) {
				AuthScope authScope = new AuthScope(proxy);
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(authScope, proxyCredentials);
				builder = builder.setDefaultCredentialsProvider(credsProvider);
			}
		}
		return builder.build();
	}

	public static final class Builder {

		private String version;

		private List<String> urls;

		private HttpHost proxy;

		private Credentials proxyCredentials;

		private Builder() {
			super();
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public Builder urls(List<String> urls) {
			this.urls = urls;
			return this;
		}

		public Builder proxy(String host, int port) {
			this.proxy = new HttpHost(host, port);
			return this;
		}

		public Builder proxyCredentials(String username, String password) {
			this.proxyCredentials = new UsernamePasswordCredentials(username,
					password);
			return this;
		}

		public UpdatesClient build() {
			return new UpdatesClient(this);
		}
	}
}
