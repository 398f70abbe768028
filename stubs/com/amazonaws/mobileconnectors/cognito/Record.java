// Stand-in for the AWS SDK's Cognito Record (a synced key and value). Callers name it only in
// Dataset.SyncCallback; this stand-in's sync brings no remote records.
package com.amazonaws.mobileconnectors.cognito;

public class Record {
}
