/*
 * Writes one field of the object at the head of the context deque into a cell as text. It also
 * sets the column width, optionally centers the cell, and merges the cell down when the record
 * spans several rows.
 */
package io.github.syvovel.execlhelper.resolver;

import io.github.syvovel.execlhelper.Excel;
import io.github.syvovel.execlhelper.ReflectionUtils;
import io.github.syvovel.execlhelper.entity.EColumnInfo;

import java.util.Deque;

import org.apache.poi.xssf.usermodel.XSSFCell;

/**
 * 单元格写入器
 */
public interface WriteCellValueResolver {

    default XSSFCell write(Excel excel,EColumnInfo columnInfo, int rowStartIndex, int crossRow, Deque context) {
        Object value = ReflectionUtils.getField(columnInfo.getField(), context.peek());
        XSSFCell cell = excel.createCell(rowStartIndex, columnInfo.getOrder(), null != value ? value.toString() : "");
        // POI counts column width in 1/256 of a character.
        excel.getSheet().setColumnWidth(columnInfo.getOrder(), columnInfo.getColumWidth() * 256);
        if (columnInfo.isCenter()) {
            cell.setCellStyle(excel.getCenterStyle());
        }

        // For example, rowStartIndex 3 with crossRow 2 merges rows 3 to 4 in this column, while a
        // crossRow of 0 or 1 merges nothing.
        if (crossRow > 1) {
            int rowEndIndex = rowStartIndex + crossRow - 1;
            excel.mergeCells(rowStartIndex, rowEndIndex, columnInfo.getOrder(), columnInfo.getOrder());
        }

        return cell;
    }

    class DefaultCellValueWriter implements WriteCellValueResolver {
    }
}
