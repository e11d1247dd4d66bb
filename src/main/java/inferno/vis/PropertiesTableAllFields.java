/*
 * Reads every non-static field of one object by reflection and shows each value beside its field
 * name. initModel orders the instance fields through a priority queue into d_fields, with names at
 * matching indexes in d_properties. update then walks d_fields in that order, writing column 1 row
 * by row, so the table rows must follow the same order. Doubles and 3D tuples are shown as
 * formatted strings.
 */
package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Tuple3d;

import thunderheadeng.util.Global;

/**
 * Shows all non-static fields of an object via reflection.
 */
public class PropertiesTableAllFields extends AbstractPropertiesTable {

    public PropertiesTableAllFields(Field[] classFields) {
        super(classFields);
    }

    public void initModel(Field[] classFields) throws java.lang.SecurityException, java.lang.ClassNotFoundException {
        d_fields = classFields;

        d_properties = new String[d_fields.length];

        // sort non-static fields by name

        PriorityQueue<FieldNamePair> queue = new PriorityQueue<>();

        for (int i = 0; i < d_fields.length; i++) {
            // Access is opened on all fields, static ones too, so that field.get in update can
            // read private members.
            d_fields[i].setAccessible(true);

            if (!Modifier.isStatic(d_fields[i].getModifiers())) {
                queue.add(new FieldNamePair(d_fields[i], d_fields[i].getName()));
            }
        }

        // Rebuilt at the queue size so static fields drop out; polling returns pairs in the
        // queue's ascending order, keeping index i of both arrays on the same field.
        d_fields = new Field[queue.size()];
        d_properties = new String[queue.size()];

        for (int i = 0; i < d_fields.length; i++) {
            FieldNamePair pair = queue.poll();

            d_fields[i] = pair.field;

            d_properties[i] = pair.name;
        }
    }

    public void update(List<Object> data) {
        if (data != null && data.get(0) != null) {
            int row = 0;

            for (Field field : d_fields) {
                try {
                    Object value = field.get(data.get(0));

                    if (value instanceof Double) {
                        value = Global.format(((Double) value).doubleValue());
                    } else if (value instanceof Tuple3d) {
                        try {
                            value = AbstractTable.format((Tuple3d) value);
                        } catch (ParseException e) {
                            // If formatting fails, the unformatted tuple object is what gets
                            // shown.
                            e.printStackTrace();
                        }
                    }

                    d_table.setValueAt(value, row++, 1);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int row = 0; row < d_table.getRowCount(); row++) {
                d_table.setValueAt("", row, 1);
            }
        }
    }

}
