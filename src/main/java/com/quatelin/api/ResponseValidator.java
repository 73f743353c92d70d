/*
 * Callback that ApiResponse runs on finished responses to requests asking for validation.
 */
package com.quatelin.api;

public interface ResponseValidator {
  public void validate(ApiRequest request, ApiResponse response);
}
