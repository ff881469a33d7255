// Stand-in for the maker's com.cyberlink.beautycircle.model.FileMetadata.
package com.cyberlink.beautycircle.model;

public class FileMetadata {
}
