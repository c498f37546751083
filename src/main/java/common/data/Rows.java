/*
 * List of result rows with helpers that pull one column out as strings or group rows by a column's
 * value.
 */
package common.data;

import java.util.ArrayList;

public class Rows extends ArrayList<Row> {

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * 某列的值列表
     */
    public ArrayList<String> toArrayList(String key) {
        ArrayList<String> list = new ArrayList<>();
        for (Row row : this) {
            list.add(row.getString(key));
        }
        return list;
    }

    /**
     * 按某列的值分组
     */
    public RowsMap toRowsMap(String key) {
        RowsMap rowsMap = new RowsMap();
        for (Row row : this) {
            // Rows keep their original order within each group; a null or missing value groups
            // under the empty string.
            rowsMap.computeIfAbsent(row.getString(key), k -> new Rows()).add(row);
        }
        return rowsMap;
    }
}
