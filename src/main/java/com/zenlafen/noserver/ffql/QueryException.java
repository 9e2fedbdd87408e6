package com.zenlafen.noserver.ffql;

import com.zenlafen.core.common.service.ServiceException;

/**
 * Thrown when an FFQL query cannot be parsed or evaluated.
 */
public class QueryException extends ServiceException {

  public QueryException(String message) {
    super(message);
  }

  public QueryException(String message, Throwable cause) {
    super(message, cause);
  }

  public QueryException(Throwable cause) {
    super(cause);
  }
}
