// Stand-in for the maker's com.cyberlink.beautycircle.service.CloudAlbumService.
package com.cyberlink.beautycircle.service;

public class CloudAlbumService {
}
