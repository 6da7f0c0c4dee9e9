/*
 * Holds the result of an update check: a major and a minor version with their messages, each kept
 * only when the served value is newer than the caller's current version. The package-private
 * constructor reads a Java properties stream, and isHigher with compareParts decides which entries
 * survive. NO_UPDATES is the instance with every entry absent.
 */
package com.cyderex.services.updates.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public final class UpdatesStatus {

	public final static UpdatesStatus NO_UPDATES = new UpdatesStatus();

	private final Optional<String> majorVersion;

	private final Optional<String> majorMessage;

	private final Optional<String> minorVersion;

	private final Optional<String> minorMessage;

	UpdatesStatus(String version, InputStream in) throws IOException {
		Properties props = new Properties();
		// A malformed stream raises IOException to the caller, which then tries its next URL.
		props.load(in);
		final String thisMajorVersion = props.getProperty("major.version");
		final String thisMajorMessage = props.getProperty("major.message");
		final String thisMinorVersion = props.getProperty("minor.version");
		final String thisMinorMessage = props.getProperty("minor.message");
		final String thisMinorNotUpdatableMessage = props
				.getProperty("minor.notUpdatable.message");
		final String thisMinorMinUpdatableVersion = props
				.getProperty("minor.minUpdatable.version");
		// A null property or a null current version makes isHigher false, so both entries stay
		// absent; a newer version whose message property is missing leaves only the message
		// absent.
		if (isHigher(thisMajorVersion, version)) {
			majorVersion = Optional.fromNullable(thisMajorVersion);
			majorMessage = Optional.fromNullable(thisMajorMessage);
		} else {
			majorVersion = Optional.absent();
			majorMessage = Optional.absent();
		}
		if (isHigher(thisMinorVersion, version)) {
			minorVersion = Optional.fromNullable(thisMinorVersion);
			// If the minimum updatable version is also above the current one, the notUpdatable
			// text replaces the normal message; e.g. current 1.0, minor 1.5 and minUpdatable 1.2
			// pick minor.notUpdatable.message.
			if (isHigher(thisMinorMinUpdatableVersion, version)) {
				minorMessage = Optional
						.fromNullable(thisMinorNotUpdatableMessage);
			} else {
				minorMessage = Optional.fromNullable(thisMinorMessage);
			}
		} else {
			minorVersion = Optional.absent();
			minorMessage = Optional.absent();
		}
	}

	/**
	 * Builds the state with every entry absent, held by NO_UPDATES.
	 */
	UpdatesStatus() {
		majorVersion = Optional.absent();
		majorMessage = Optional.absent();
		minorVersion = Optional.absent();
		minorMessage = Optional.absent();
	}

	public Optional<String> getMajorVersion() {
		return majorVersion;
	}

	public Optional<String> getMajorMessage() {
		return majorMessage;
	}

	public Optional<String> getMinorVersion() {
		return minorVersion;
	}

	public Optional<String> getMinorMessage() {
		return minorMessage;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("minorVersion", minorVersion)
				.add("minorMessage", minorMessage)
				.add("majorVersion", majorVersion)
				.add("majorMessage", majorMessage).toString();
	}

	private boolean isHigher(String v1, String v2) {
		if (v1 == null || v2 == null) {
			return false;
		} else {
			// Only a strictly greater result counts, so equal versions such as 1.2 against 1.2.0
			// give false.
			if (compareParts(Splitter.on('.').splitToList(v1), Splitter.on('.')
					.splitToList(v2)) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/*
	 * Left-pads each pair of parts with zeros to the same length so that the
	 * joined strings compare in version order.
	 */
	private static int compareParts(List<String> parts1, List<String> parts2) {
		int maxSize = Math.max(parts1.size(), parts2.size());
		StringBuilder v1 = new StringBuilder();
		StringBuilder v2 = new StringBuilder();
		// Loops to the longer list's length, so missing trailing parts come back empty and are
		// padded like any other part.
		for (int i = 0; i < maxSize; i++) {
			String s1 = getPart(parts1, i);
			String s2 = getPart(parts2, i);
			int maxLength = Math.max(s1.length(), s2.length());
			if (maxLength > s1.length()) {
				v1.append(Strings.repeat("0", maxLength - s1.length()));
			}
			v1.append(s1);
			v1.append('.');
			if (maxLength > s2.length()) {
				v2.append(Strings.repeat("0", maxLength - s2.length()));
			}
			v2.append(s2);
			v2.append('.');
		}
		// Plain string order works because each pair of parts now has equal length: 1.10 against
		// 1.2 becomes 1.10. against 1.02., and '1' beating '0' at the third character gives a
		// positive result. Non-numeric parts compare by character code.
		return v1.toString().compareTo(v2.toString());
	}

	/**
	 * Past the end of the shorter version this returns an empty string, which the padding turns
	 * into zeros.
	 */
	private static String getPart(List<String> parts, int i) {
		if (i < parts.size()) {
			return parts.get(i);
		} else {
			return "";
		}
	}

}
