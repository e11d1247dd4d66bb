/*
 * Holds the display names of the editor's tools and views as string constants, each passed through
 * Intl.intl for localization. All fields are static final and set once, when the class is first
 * initialized. Each therefore keeps the text Intl.intl returned at that moment.
 */
package merlin.builders;

import merlin.Intl;

public class ToolNames
{
    /**
     * One tool covers both copying and moving.
     */
    public static final String MOVE = Intl.intl("Copy/Move Objects");
    public static final String ROTATE = Intl.intl("Rotate Objects");
    public static final String MIRROR = Intl.intl("Mirror");
    /**
     * These four names label views rather than editing tools.
     */
    public static final String PERSPECTIVE_VIEW = Intl.intl("Perspective");
    public static final String TOP_VIEW = Intl.intl("Top");
    public static final String FRONT_VIEW = Intl.intl("Front");
    public static final String LEFT_VIEW = Intl.intl("Left");
    public static final String SELECT = Intl.intl("Select/Edit");
    /**
     * The navigation names (orbit, roam, pan, zoom and zoom box) are kept together here.
     */
    public static final String ORBIT = Intl.intl("3D Orbit Navigation");
    public static final String ROAM = Intl.intl("Roam");
    public static final String PAN = Intl.intl("Pan");
    public static final String ZOOM = Intl.intl("Zoom");
    public static final String ZOOM_BOX = Intl.intl("Zoom Box");
    /**
     * Room, wall, obstacle, attractor and target tools each add a single kind of object.
     */
    public static final String NEW_POLY_ROOM = Intl.intl("Add Polygonal Room");
    public static final String NEW_RECT_ROOM = Intl.intl("Add Rectangular Room");
    public static final String ADD_THIN_WALL = Intl.intl("Add a Thin Wall");
    public static final String ADD_THICK_WALL = Intl.intl("Add a Thick Wall");
    public static final String ADD_BLOCKAGE = Intl.intl("Add an Obstacle");
    public static final String ADD_ATTRACTOR = Intl.intl("Add an Attractor");
    public static final String ADD_SINGLE_OCC_LOC = Intl.intl("Add an Occupant Target");
    /**
     * The 1 Pt and 2 Pt variants differ only in how many clicks they take to place stairs or a
     * ramp.
     */
    public static final String NEW_ONE_CLICK_STAIR = Intl.intl("Create Stairs (1 Pt)");
    public static final String NEW_TWO_CLICK_STAIR = Intl.intl("Create Stairs (2 Pt)");
    public static final String NEW_ONE_CLICK_RAMP = Intl.intl("Create Ramp (1 Pt)");
    public static final String NEW_TWO_CLICK_RAMP = Intl.intl("Create Ramp (2 Pt)");
    /**
     * The remaining tools draw doors, occupants, regions and sources, or extract and measure.
     */
    public static final String DRAW_DOOR = Intl.intl("Add a New Door");
    public static final String DRAW_OCCUPANT = Intl.intl("Add an Occupant");
    public static final String DRAW_OCCUPANT_GROUP = Intl.intl("Add Occupants to a Rectangle");
    public static final String DRAW_MEASURE_REGION = Intl.intl("Add Measurement Region");
    public static final String DRAW_OCCUPANT_SOURCE = Intl.intl("Add Occupant Source");
    public static final String EXTRACT_ROOM = Intl.intl("Extract");
    public static final String MEASURE = Intl.intl("Measure");
}
