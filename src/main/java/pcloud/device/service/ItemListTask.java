/*
 * Runnable that saves a list of items into the media database named by dbName, logging any
 * exception with its stack trace instead of rethrowing it.
 */
package pcloud.device.service;

import java.util.List;

import pcloud.db.MediaDatabase;

final class ItemListTask implements Runnable {
    private String dbName;
    private List items;
    
    ItemListTask(final String dbName, final List items) {
        this.dbName = dbName;
        this.items = items;
    }
    
    public final void run() {
        try {
            MediaDatabase.getInstance(this.dbName).saveItems(this.items);
        }
        catch (Exception e) {
            FolderService.logger.error(e.getMessage(), e);
        }
    }
}
