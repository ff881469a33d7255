// Stand-in for the maker's com.cyberlink.beautycircle.model.FileMetadata: what is told about a file
// sent to the community server.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class FileMetadata extends Model {
}
