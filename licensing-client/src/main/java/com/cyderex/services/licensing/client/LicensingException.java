/*
 * Exception carrying an error label next to its message and cause. The label comes from an
 * ErrorType, from the JSON body of a failed response, or from the class of a transport exception;
 * LicensingClient uses the two static helpers to pick it.
 */
package com.cyderex.services.licensing.client;

import com.google.common.base.Strings;

import java.net.SocketException;
import java.net.UnknownHostException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.http.conn.ConnectTimeoutException;

public final class LicensingException extends Exception {

  private static final long serialVersionUID = 1693050973905626668L;

  /**
   * The ErrorType constructor stores that type's label; the String constructor stores the given
   * label as is.
   */
  private String errorLabel;

  public LicensingException(String message, Throwable cause, ErrorType errorType) {
    super(message, cause);
    this.errorLabel = errorType.getLabel();
  }

  public LicensingException(String message, Throwable cause, String errorLabel) {
    super(message, cause);
    this.errorLabel = errorLabel;
  }

  /**
   * @return the error label
   */
  public String getErrorLabel() {
    return errorLabel;
  }

  /**
   * Reads Detail.message from a JSON body; if message is an array, only its first element is used.
   * For example, {"Detail":{"message":["Bad serial"]}} yields "Bad serial". A missing, empty or
   * non-string value, or text that fails to parse, falls back to the UNEXPECTED_ERROR label.
   */
  static String getErrorLabel(String content) {
    try {
      // Permissive mode makes the parser more lenient than strict JSON.
      Object result = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(content);
      if (result instanceof JSONObject) {
        Object detail = ((JSONObject) result).get("Detail");
        if (detail instanceof JSONObject) {
          Object message = ((JSONObject) detail).get("message");
          if (message instanceof JSONArray) {
            JSONArray array = (JSONArray) message;
            if (array.size() > 0) {
              message = array.get(0);
            }
          }
          if (message instanceof String) {
            String stringMessage = (String) message;
            if (!Strings.isNullOrEmpty(stringMessage)) {
              return stringMessage;
            }
          }
        }
      }
    } catch (Throwable t) {
      // Ignored
    }
    return ErrorType.UNEXPECTED_ERROR.getLabel();
  }

  /**
   * Only the throwable itself is tested, not its causes: a connect timeout maps to
   * CONNECTION_TIMEOUT, a socket error or unknown host maps to CONNECTION_REFUSED, and anything
   * else maps to UNEXPECTED_ERROR.
   */
  public static String getErrorLabel(Throwable e) {
    if (e instanceof ConnectTimeoutException) {
      return ErrorType.CONNECTION_TIMEOUT.getLabel();
    }
    if (e instanceof SocketException) {
      return ErrorType.CONNECTION_REFUSED.getLabel();
    }
    if (e instanceof UnknownHostException) {
      return ErrorType.CONNECTION_REFUSED.getLabel();
    }
    return ErrorType.UNEXPECTED_ERROR.getLabel();
  }

}
