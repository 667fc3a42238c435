package com.onedrive.sdk.extensions;

import java.util.List;

/** Stand-in for the OneDrive SDK's IItemCollectionPage (stubs/): one page of a folder's children. */
public interface IItemCollectionPage {
    List<Item> getCurrentPage();

    /** The rest of the folder, or null after the last page. */
    ItemCollectionRequestBuilder getNextPage();
}
