/*
 * Sends licensing requests as JSON over HTTP POST and turns the response bodies into result
 * objects. The constructor fixes every endpoint URL once: a system property overrides each
 * built-in default, and when a license server URL is supplied, the ping and license-type calls go
 * to paths under that server instead. Each public call goes through post, which builds a fresh
 * HTTP client with fixed timeouts and any proxy settings, then closes it afterwards. A non-200
 * status, or any transport or parsing failure, becomes a LicensingException whose label comes from
 * the response body or from the exception type.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.MoreObjects;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public final class LicensingClient {

	/**
	 * Built-in endpoints, used only when the matching system property below is unset.
	 */
	private static final String DEFAULT_ACTIVATE_URL = "https://www.vendor.example/crm_services/Services/Activations/Activate";
	private static final String DEFAULT_PING_URL = "https://license.vendor.example/checkActivation.do";
	private static final String DEFAULT_GET_SERIAL_URL = "https://www.vendor.example/crm_services/Services/Activations/GetSerial";
	private static final String DEFAULT_GET_LICENSE_TYPE_URL = "https://www.vendor.example/crm_services/Services/Activations/GetLicenseType";

	/**
	 * System property names, read once in the constructor, so changing a property later does not
	 * affect an existing client.
	 */
	private static final String CUSTOM_ACTIVATE_URL_PROPERTY = "com.cyderex.services.licensing.activate.url";
	private static final String CUSTOM_PING_URL_PROPERTY = "com.cyderex.services.licensing.ping.url";
	private static final String CUSTOM_GET_SERIAL_URL_PROPERTY = "com.cyderex.services.licensing.get_serial.url";
	private static final String CUSTOM_GET_LICENSE_TYPE_URL_PROPERTY = "com.cyderex.services.licensing.get_license_type.url";

	private final String activateUrl;
	private final String pingUrl;
	private final String getSerialUrl;
	private final String getLicenseTypeUrl;
	private final HttpHost proxy;
	private final Credentials proxyCredentials;
	/**
	 * True only when the builder was given a license server URL; ping passes it to
	 * ActivationObject.fromJson.
	 */
	private final boolean licenseServer;

	/**
	 * Same as a builder with nothing set: no license server, no proxy, and every URL taken from a
	 * system property or its default.
	 */
	public static final LicensingClient newClient() {
		return new LicensingClient(null, null, null);
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	private LicensingClient(String licenseServerUrl, HttpHost proxy, Credentials proxyCredentials) {
		licenseServer = licenseServerUrl != null;
		// firstNonNull returns the property value when it is set, otherwise the default.
		activateUrl = MoreObjects.firstNonNull(System.getProperty(CUSTOM_ACTIVATE_URL_PROPERTY), DEFAULT_ACTIVATE_URL);
		if (licenseServer) {
			pingUrl = licenseServerUrl + "/licensing/ping";
			getLicenseTypeUrl = licenseServerUrl + "/licensing/licenseType";
		} else {
			pingUrl = MoreObjects.firstNonNull(System.getProperty(CUSTOM_PING_URL_PROPERTY), DEFAULT_PING_URL);
			getLicenseTypeUrl = MoreObjects.firstNonNull(System.getProperty(CUSTOM_GET_LICENSE_TYPE_URL_PROPERTY),
					DEFAULT_GET_LICENSE_TYPE_URL);
		}
		getSerialUrl = MoreObjects.firstNonNull(System.getProperty(CUSTOM_GET_SERIAL_URL_PROPERTY),
				DEFAULT_GET_SERIAL_URL);
		this.proxy = proxy;
		this.proxyCredentials = proxyCredentials;
	}

	public ActivationObject activate(ActivationRequest request) throws LicensingException {
		final String result = post(request, activateUrl);
		// The request's password is handed to the parser together with the response text.
		return ActivationObject.fromJson(result, request.getPassword(), false);
	}

	/**
	 * Posts to the same activation URL as the other overload, but sends the caller's JSON text
	 * unchanged.
	 */
	public ActivationObject activate(RawActivationRequest request) throws LicensingException {
		final String result = post(request, activateUrl);
		return ActivationObject.fromJson(result, request.getPassword(), false);
	}

	public ActivationObject ping(ActivationRequest request) throws LicensingException {
		final String result = post(request, pingUrl);
		// Unlike activate, passes the license-server flag instead of false.
		return ActivationObject.fromJson(result, request.getPassword(), licenseServer);
	}

	public SerialObject getSerial(SerialRequest request) throws LicensingException {
		final String result = post(request, getSerialUrl);
		return SerialObject.fromJson(result);
	}

	public LicenseTypeObject getLicenseType(LicenseTypeRequest request) throws LicensingException {
		final String result = post(request, getLicenseTypeUrl);
		return LicenseTypeObject.fromJson(result);
	}

	/**
	 * Serializes the request, posts it to url and returns the body text, using a new client per
	 * call, so no connections are kept between calls.
	 */
	private <T extends AbstractLicensingElement> String post(T request, String url) throws LicensingException {
		CloseableHttpClient httpClient = null;
		try {
			httpClient = createHttpClient();
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(request.toJsonString(), ContentType.APPLICATION_JSON));
			HttpResponse response = httpClient.execute(post);
			// The body is read before the status check so that an error body can become the
			// exception message.
			byte[] content = EntityUtils.toByteArray(response.getEntity());
			// The charset is taken from the response Content-Type; a failure while decoding is
			// caught below and reported as an unexpected error.
			ContentType contentType = ContentType.getOrDefault(response.getEntity());
			int statusCode = response.getStatusLine().getStatusCode();
			String responseContent = new String(content, contentType.getCharset());
			// Only status 200 counts as success, so even other 2xx codes are thrown, with the raw
			// body as message and a label parsed from it.
			if (statusCode != 200) {
				throw new LicensingException(responseContent, null,
						LicensingException.getErrorLabel(responseContent));
			}
			return responseContent;
		} catch (LicensingException le) {
			throw le;
		} catch (Throwable t) {
			// Network, timeout and other failures get a null message, with the label chosen from
			// the exception's class.
			throw new LicensingException(null, t, LicensingException.getErrorLabel(t));
		} finally {
			// Runs on success and on failure; an IOException from close is swallowed so that it
			// cannot replace the result or the original exception.
			try {
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (IOException e) {
				// Ignored, cannot do anything
			}
		}
	}

	private CloseableHttpClient createHttpClient() throws Throwable {
		// Timeouts are in milliseconds: 10 s to connect and 30 s of socket inactivity.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10 * 1000).setSocketTimeout(30 * 1000)
				.build();
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig);
		if (proxy != null) {
			builder.setProxy(proxy);
			// Credentials take effect only when a proxy is set, and are scoped to that proxy's
			// host and port.
			if (proxyCredentials != null) {
				AuthScope authScope = new AuthScope(proxy);
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(authScope, proxyCredentials);
				builder = builder.setDefaultCredentialsProvider(credsProvider);
			}
		}
		return builder.build();
	}

	/**
	 * Collects optional settings; any left unset behave as in newClient, and a repeated call
	 * replaces the earlier value.
	 */
	public static final class Builder {

		private HttpHost proxy;
		private Credentials proxyCredentials;
		private String licenseServerUrl;

		private Builder() {
		}

		public Builder licenseServerUrl(String licenseServerUrl) {
			this.licenseServerUrl = licenseServerUrl;
			return this;
		}

		public Builder proxy(String host, int port) {
			this.proxy = new HttpHost(host, port);
			return this;
		}

		public Builder proxyCredentials(String username, String password) {
			this.proxyCredentials = new UsernamePasswordCredentials(username, password);
			return this;
		}

		public LicensingClient build() {
			return new LicensingClient(licenseServerUrl, proxy, proxyCredentials);
		}
	}
}
