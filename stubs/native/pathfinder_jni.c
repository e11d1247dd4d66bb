/*
 * Stand-in for the maker's native renderer library Pathfinder_jni (not available): an empty library of that name, so
 * that System.loadLibrary("Pathfinder_jni") succeeds for a debug run (show_vis). It holds no native method: the
 * OpenGL renderer and the geodesic planner (inferno.sim.steering.geodesics.GeodesicsJNI) are not rebuilt.
 */
