// Stand-in for the AWS SDK's DataStorageException: a Cognito dataset could not be stored or synced.
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {
}
