/*
 * Progress states of a download, ending in completed or cached.
 */
package pcloud.device.service;

public enum DownloadState
{
    NONE, 
    STARTED, 
    DOWNLOADING, 
    COMPLETED,  
    CACHED 
}
