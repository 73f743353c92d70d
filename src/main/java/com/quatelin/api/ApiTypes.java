/*
 * Constants shared by the API classes: numeric application result codes and the enum names used as
 * JSON keys, read through each constant's toString.
 */
package com.quatelin.api;

public class ApiTypes {

  public static final String NULL = "";

  /**
   * getResponseCode falls back to NoConnection's -1 when a response carries no readable code;
   * ApiUtils treats only Success, 200, as success.
   */
  public enum ServerResponseCode {

    NoConnection(-1),
    NotSpecified(0),

    Success(200),
    AlreadyLost(245),
    NotLost(247),
    NotSupported(249),

    NoAccess(300),
    Invalid(301),
    NoClientAccess(302),
    NotInstalled(302),
    PermissionDenied(303),
    AlreadyExists(310),

    ValidationError(400),
    InactiveKey(401),
    Expired(402),
    Revalidate(403),
    GeneralError(404),
    NotFound(405),

    DatabaseXError(500),
    AlreadyIntalled(510),
    UploadError(520),
    MissingInput(600),
    DirectoryError(610),
    FileError(620),

    ResponseError(700),
    RequestError(710);

    public final int value;

    private ServerResponseCode(int value) {
      this.value = value;
    }
  }

  public enum ResponseNode {
    code,
    message;
  }

  public enum ErrorType{
    WARNING, CRITICAL;
  }

  public enum Tag {

    action, subAction, randomData;
  }

  public enum MainNode {

    response;
  }
}
