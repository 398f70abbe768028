// Stand-in for the AWS SDK's Cognito SyncConflict. Callers name it only in Dataset.SyncCallback;
// with no remote store this stand-in's sync never finds a conflict.
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
}
