/*
 * Bundles a sheet name, untyped data, its element class and the data start index.
 */
package io.github.syvovel.execlhelper.task;

import lombok.Data;

@Data
public class ExcelTask<T> {
    private int dataStartIndex;
    private String sheetName;
    private Object data;
    private Class<T> dataClazz;
}
