package io.github.syvovel.execlhelper;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One workbook and its current sheet. The caller saves the workbook through getWorkbook().
 */
@Getter
@RequiredArgsConstructor
public class Excel {

    private final XSSFWorkbook workbook;

    private XSSFSheet sheet;

    private XSSFCellStyle centerStyle;

    /**
     * Makes the named sheet current, creating it when the workbook lacks it.
     */
    public void useSheet(String name) {
        sheet = workbook.getSheet(name);
        if (sheet == null) {
            sheet = workbook.createSheet(name);
        }
    }

    /**
     * The cell, or null when its row or the cell itself is absent.
     */
    public XSSFCell getCell(int row, int column) {
        XSSFRow sheetRow = sheet.getRow(row);
        return sheetRow == null ? null : sheetRow.getCell(column);
    }

    public XSSFCell createCell(int row, int column, String value) {
        XSSFRow sheetRow = sheet.getRow(row);
        if (sheetRow == null) {
            sheetRow = sheet.createRow(row);
        }
        XSSFCell cell = sheetRow.createCell(column);
        cell.setCellValue(value);
        return cell;
    }

    public void mergeCells(int firstRow, int lastRow, int firstColumn, int lastColumn) {
        sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn));
    }

    /**
     * The one style, centred both ways, that centred columns share; made on first use.
     */
    public XSSFCellStyle getCenterStyle() {
        if (centerStyle == null) {
            centerStyle = workbook.createCellStyle();
            centerStyle.setAlignment(HorizontalAlignment.CENTER);
            centerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        }
        return centerStyle;
    }

    /**
     * The text as the sheet shows it, for example "12" for a typed number and TRUE for a boolean
     * cell; null for a null cell.
     */
    public static String getCellValue(Cell cell) {
        return cell == null ? null : new DataFormatter().formatCellValue(cell);
    }
}
