/*
 * Holds one column's resolved settings, copied from an EColumn annotation together with its
 * position and the class it reads from. The static factory copies each annotation attribute and
 * records floor and order. It then finds the named field on the target class and opens it for
 * reflective access, and resolvers later use that Field to read or fill values.
 */
package io.github.syvovel.execlhelper.entity;

import io.github.syvovel.execlhelper.ReflectionUtils;
import io.github.syvovel.execlhelper.annotation.EColumn;
import io.github.syvovel.execlhelper.resolver.ReadCellValueResolver;
import io.github.syvovel.execlhelper.resolver.WriteCellValueResolver;

import java.lang.reflect.Field;

import lombok.Data;

@Data
public class EColumnInfo {

    /**
     * The column index that WriteCellValueResolver passes to cell creation, to the width setting
     * and to merging.
     */
    private int order;

    private int floor;

    private String fieldName;

    private Field field;

    private Class targetClass;

    private Class<? extends WriteCellValueResolver> writeResolver;

    private int columWidth;

    private boolean center;

    private boolean embeddedColumns;

    private EnumEmbeddedColumnType embeddedColumnType;

    private Class<? extends ReadCellValueResolver> readResolver;

    public static EColumnInfo getColumnInfo(int floor, int order, Class targetClass, EColumn col) {

        EColumnInfo columnInfo = new EColumnInfo();
        columnInfo.setCenter(col.center());
        columnInfo.setColumWidth(col.columWidth());
        columnInfo.setFloor(floor);
        columnInfo.setOrder(order);
        columnInfo.setFieldName(col.fieldName());
        columnInfo.setReadResolver(col.readResolver());
        columnInfo.setEmbeddedColumns(col.embeddedColumns());
        columnInfo.setWriteResolver(col.writeResolver());
        columnInfo.setEmbeddedColumnType(col.enumEmbeddedColumnType());
        columnInfo.setTargetClass(targetClass);

        Field field = ReflectionUtils.findField(targetClass, col.fieldName());
        // This lets resolvers read the field reflectively even when it is private.
        field.setAccessible(true);

        columnInfo.setField(field);

        return columnInfo;
    }
}
