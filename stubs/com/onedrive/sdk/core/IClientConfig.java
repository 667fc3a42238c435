package com.onedrive.sdk.core;

/** Stand-in for the OneDrive SDK's IClientConfig (stubs/): what the client builder is made from. */
public interface IClientConfig {
}
