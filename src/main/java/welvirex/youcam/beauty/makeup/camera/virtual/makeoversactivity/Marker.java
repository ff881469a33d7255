/*
 * Declares an empty interface with no members.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

public interface Marker {}
