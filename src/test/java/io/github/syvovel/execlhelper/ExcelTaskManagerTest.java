/*
 * Exercises ExcelTaskManager on annotated nested classes: export layout and merged regions, empty
 * input, reading merged row groups into typed records, a byte round trip with null embedded
 * values, per-column resolvers, column width and centring, and a failing numeric parse. Every task
 * comes from task(), which targets sheet "s", and cells are compared as displayed text, where null
 * means the row or cell is absent.
 */
package io.github.syvovel.execlhelper;

import io.github.syvovel.execlhelper.annotation.EColumn;
import io.github.syvovel.execlhelper.annotation.EColumns;
import io.github.syvovel.execlhelper.annotation.ESheet;
import io.github.syvovel.execlhelper.entity.EColumnInfo;
import io.github.syvovel.execlhelper.entity.EnumEmbeddedColumnType;
import io.github.syvovel.execlhelper.resolver.ReadCellValueResolver;
import io.github.syvovel.execlhelper.resolver.WriteCellValueResolver;
import io.github.syvovel.execlhelper.task.ExcelTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExcelTaskManagerTest {

    // Sheet columns: a=0, items(b=1, c=2, tags(t=3)), d=4, note(n=5)
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ESheet({
            // d and note follow the whole items block, so they sit at 4 and 5 after items and its
            // nested tags take columns 1 to 3.
            @EColumn(fieldName = "a"),
            @EColumn(fieldName = "items", embeddedColumns = true, enumEmbeddedColumnType = EnumEmbeddedColumnType.LIST),
            @EColumn(fieldName = "d"),
            @EColumn(fieldName = "note", embeddedColumns = true, enumEmbeddedColumnType = EnumEmbeddedColumnType.OBJECT)})
    public static class Order {
        private String a;
        private List<Item> items;
        private int d;
        private Note note;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EColumns({
            // tags is an array embedded inside a list element, a second nesting level; Tag's
            // single column t lands at 3.
            @EColumn(fieldName = "b"),
            @EColumn(fieldName = "c"),
            @EColumn(fieldName = "tags", embeddedColumns = true, enumEmbeddedColumnType = EnumEmbeddedColumnType.ARRAY)})
    public static class Item {
        private String b;
        private Integer c;
        private Tag[] tags;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EColumns(@EColumn(fieldName = "t"))
    public static class Tag {
        private String t;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EColumns(@EColumn(fieldName = "n"))
    public static class Note {
        private Boolean n;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ESheet({
            // code goes through the custom resolvers both ways; wide sets width 30 and turns
            // centring off; plain keeps the defaults, which the width test shows as 20 characters
            // and centred.
            @EColumn(fieldName = "code", writeResolver = HashWriter.class, readResolver = HashReader.class),
            @EColumn(fieldName = "wide", columWidth = 30, center = false),
            @EColumn(fieldName = "plain")})
    public static class Code {
        private int code;
        private String wide;
        private String plain;
    }

    /** Writes 7 as "#7". */
    public static class HashWriter implements WriteCellValueResolver {
        @Override
        public XSSFCell write(Excel excel, EColumnInfo columnInfo, int rowStartIndex, int crossRow, Deque context) {
            // The head of context is the Code being written, so code 7 becomes "#7" in the export
            // row at the column's order index.
            return excel.createCell(rowStartIndex, columnInfo.getOrder(), "#" + ReflectionUtils.getField(columnInfo.getField(), context.peek()));
        }
    }

    /** Reads "#7" as 7. */
    public static class HashReader implements ReadCellValueResolver {
        @Override
        public void resolve(XSSFCell cell, Field field, Map<String, Object> target) {
            // substring(1) drops the "#", so "#7" parses to 7, stored under the field's name in
            // the map the read record is filled from.
            target.put(field.getName(), Integer.parseInt(Excel.getCellValue(cell).substring(1)));
        }
    }

    private final ExcelTaskManager manager = new ExcelTaskManager();

    /**
     * data is typed Object, so tests can hand in null, a List or an array.
     */
    private static <T> ExcelTask<T> task(Class<T> clazz, int start, Object data) {
        ExcelTask<T> task = new ExcelTask<>();
        task.setSheetName("s");
        task.setDataStartIndex(start);
        task.setDataClazz(clazz);
        task.setData(data);
        return task;
    }

    private static String text(Excel excel, int row, int column) {
        return Excel.getCellValue(excel.getCell(row, column));
    }

    /**
     * Regions become A1-style strings such as "A2:A4" in a set, so the assertion ignores region
     * order.
     */
    private static Set<String> regions(XSSFSheet sheet) {
        Set<String> regions = new HashSet<>();
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            regions.add(region.formatAsString());
        }
        return regions;
    }

    @Test
    void exportPlacesNestedValuesAndMergesOwnerRows() {
        Excel excel = new Excel(new XSSFWorkbook());
        Order first = new Order("A1", Arrays.asList(new Item("b1", 1, new Tag[]{new Tag("t1"), new Tag("t2")}), new Item("b2", 2, null)), 10, new Note(true));
        Order second = new Order("A2", Arrays.asList(new Item("b3", 3, new Tag[0])), 20, new Note(false));
        manager.executeExportTask(excel, task(Order.class, 1, Arrays.asList(first, second)));

        // Start index 1 puts the first order on rows 1 to 3: b1 needs two rows for t1 and t2, and
        // b2 one row with no tag. The second order takes only row 4, since its empty tag array
        // still fills one item row.
        String[][] expected = {
                {"A1", "b1", "1", "t1", "10", "true"},
                {null, null, null, "t2", null, null},
                {null, "b2", "2", null, null, null},
                {"A2", "b3", "3", null, "20", "false"}};
        for (int row = 0; row < expected.length; row++) {
            for (int column = 0; column < 6; column++) {
                assertEquals(expected[row][column], text(excel, row + 1, column), "row " + (row + 1) + " column " + column);
            }
        }
        // Nothing is created above the start index or below the last record.
        assertNull(excel.getSheet().getRow(0));
        assertNull(excel.getSheet().getRow(5));
        // A2:A4 and E2:E4 span the first order's own columns a and d; B2:B3 and C2:C3 span item b1
        // over its two tag rows. The one-row second order gets no region, and note's column F is
        // not merged, its value staying on the first row.
        assertEquals(new HashSet<>(Arrays.asList("A2:A4", "E2:E4", "B2:B3", "C2:C3")), regions(excel.getSheet()));
    }

    @Test
    void exportOfNullOrEmptyDataWritesNothing() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // Neither null nor an empty list creates sheet "s".
        manager.executeExportTask(new Excel(workbook), task(Order.class, 0, null), task(Order.class, 0, new ArrayList<>()));
        assertEquals(0, workbook.getNumberOfSheets());
    }

    @Test
    void readBuildsTypedRecordsFromMergedGroups() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("s");
        // Row 0 is a header the read skips, since the data start index is 1.
        sheet.createRow(0).createCell(0).setCellValue("header");
        XSSFRow row = sheet.createRow(1);
        row.createCell(0).setCellValue("A1");
        row.createCell(1).setCellValue("b1");
        row.createCell(2).setCellValue(1);
        row.createCell(3).setCellValue("t1");
        row.createCell(4).setCellValue(10);
        row.createCell(5).setCellValue(true);
        // c of the second item is left blank, so its row ends before the list's last columns
        sheet.createRow(2).createCell(1).setCellValue("b2");
        row = sheet.createRow(3);
        row.createCell(1).setCellValue("b3");
        row.createCell(2).setCellValue(3);
        // The merge over rows 1 to 3 groups b1, b2 and b3 into the first order; only row 1 carries
        // a tag, so b1 gets [t1] and the others empty arrays.
        sheet.addMergedRegion(CellRangeAddress.valueOf("A2:A4"));
        sheet.addMergedRegion(CellRangeAddress.valueOf("E2:E4"));
        // row 4 stays absent, as a blank row between records is
        row = sheet.createRow(5);
        row.createCell(0).setCellValue("A2");
        row.createCell(4).setCellValue(20);
        row.createCell(5).setCellValue(false);

        ExcelTask<Order> task = task(Order.class, 1, null);
        manager.executeReadTask(new Excel(workbook), task);

        List<Order> orders = (List<Order>) task.getData();
        assertEquals(2, orders.size());
        // b2's blank c reads as null, and an item with no t cell reads as new Tag[0].
        Item[] items = {new Item("b1", 1, new Tag[]{new Tag("t1")}), new Item("b2", null, new Tag[0]), new Item("b3", 3, new Tag[0])};
        assertEquals(new Order("A1", Arrays.asList(items), 10, new Note(true)), orders.get(0));
        assertEquals(new Order("A2", new ArrayList<>(), 20, new Note(false)), orders.get(1));
    }

    @Test
    void roundTripKeepsRecordWithNullEmbeddedObject() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Order first = new Order("A1", Arrays.asList(new Item("b1", 1, new Tag[]{new Tag("t1"), new Tag("t2")})), 10, new Note(true));
        manager.executeExportTask(new Excel(workbook), task(Order.class, 0, Arrays.asList(first, new Order("A2", null, 20, null))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);

        ExcelTask<Order> read = task(Order.class, 0, null);
        manager.executeReadTask(new Excel(new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))), read);
        // Null items come back as an empty list and a null note as a Note whose n is null;
        // Lombok's equals compares the tags arrays by content.
        assertEquals(Arrays.asList(first, new Order("A2", new ArrayList<>(), 20, new Note())), read.getData());
    }

    @Test
    void columnResolversAreUsedBothWays() {
        Excel excel = new Excel(new XSSFWorkbook());
        manager.executeExportTask(excel, task(Code.class, 0, new Code[]{new Code(7, null, null)}));
        assertEquals("#7", text(excel, 0, 0));

        ExcelTask<Code> read = task(Code.class, 0, null);
        // Reads the same in-memory workbook the export just filled, without saving it.
        manager.executeReadTask(excel, read);
        assertEquals(Arrays.asList(new Code(7, null, null)), read.getData());
    }

    @Test
    void exportAppliesColumnWidthAndCentring() {
        Excel excel = new Excel(new XSSFWorkbook());
        manager.executeExportTask(excel, task(Code.class, 0, Arrays.asList(new Code(1, "w", "p"))));
        // POI counts widths in 1/256 of a character: 30 gives 7680, and column 2, with no width
        // set, gets 20 * 256 = 5120.
        assertEquals(30 * 256, excel.getSheet().getColumnWidth(1));
        assertEquals(20 * 256, excel.getSheet().getColumnWidth(2));
        // With center = false the cell keeps the default GENERAL alignment, while plain is centred
        // both ways.
        assertEquals(HorizontalAlignment.GENERAL, excel.getCell(0, 1).getCellStyle().getAlignment());
        assertEquals(HorizontalAlignment.CENTER, excel.getCell(0, 2).getCellStyle().getAlignment());
        assertEquals(VerticalAlignment.CENTER, excel.getCell(0, 2).getCellStyle().getVerticalAlignment());
    }

    @Test
    void malformedNumberFailsTheRead() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFRow row = workbook.createSheet("s").createRow(0);
        row.createCell(0).setCellValue("A1");
        // Column 4 is d, an int field, so "ten" cannot be parsed; the read must fail with the
        // NumberFormatException as the cause of the RuntimeException it throws.
        row.createCell(4).setCellValue("ten");

        RuntimeException ex = assertThrows(RuntimeException.class, () -> manager.executeReadTask(new Excel(workbook), task(Order.class, 0, null)));
        assertInstanceOf(NumberFormatException.class, ex.getCause());
    }
}
