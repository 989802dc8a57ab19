/*
 * Converts one cell's text into a value typed after a target field and stores it in a map under
 * the field's name. DefaultCellValueReader keeps this behaviour unchanged, and other readers can
 * override resolve.
 */
package io.github.syvovel.execlhelper.resolver;

import io.github.syvovel.execlhelper.Excel;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;

/**
 * 单元格数值读取器
 */
public interface ReadCellValueResolver {


    default void resolve(XSSFCell cell, Field field, Map<String, Object> target) throws IllegalAccessException {
        String value = Excel.getCellValue(cell);
        // Blank or whitespace-only cells leave the map untouched, so the key stays absent rather
        // than being set to null or zero.
        if (value == null || "".contentEquals(value.trim())) {
            return;
        }
        // Each branch matches both the boxed and the primitive type. Parse errors, such as "1.5"
        // for an int field, propagate as NumberFormatException. Boolean.parseBoolean gives false
        // for any text other than "true" in any case.
        if (Boolean.class.equals(field.getType()) || boolean.class.equals(field.getType())) {
            target.put(field.getName(), Boolean.parseBoolean(value));
        } else if (Double.class.equals(field.getType()) || double.class.equals(field.getType())) {
            target.put(field.getName(), Double.parseDouble(value));
        } else if (Float.class.equals(field.getType()) || float.class.equals(field.getType())) {
            target.put(field.getName(), Float.parseFloat(value));
        } else if (Short.class.equals(field.getType()) || short.class.equals(field.getType())) {
            target.put(field.getName(), Short.parseShort(value));
        } else if (Integer.class.equals(field.getType()) || int.class.equals(field.getType())) {
            target.put(field.getName(), Integer.parseInt(value));
        } else if (Long.class.equals(field.getType()) || long.class.equals(field.getType())) {
            target.put(field.getName(), Long.parseLong(value));
        } else if (Byte.class.equals(field.getType()) || byte.class.equals(field.getType())) {
            target.put(field.getName(), Byte.parseByte(value));
        } else {
            // Any other field type, String included, receives the raw cell text.
            target.put(field.getName(), value);
        }
    }

    class DefaultCellValueReader implements ReadCellValueResolver {
    }
}
