/*
 * Exports two orders to the file named by args[0], then reopens that file, reads the same sheet
 * into a fresh task and prints each record. Both tasks share the manager, sheet name, start row
 * and record class, so the read finds the rows the export wrote. Order's column layout comes from
 * its @ESheet, and its lines list takes its columns from Line's @EColumns.
 */
package io.github.syvovel.execlhelper;

import io.github.syvovel.execlhelper.annotation.EColumn;
import io.github.syvovel.execlhelper.annotation.EColumns;
import io.github.syvovel.execlhelper.annotation.ESheet;
import io.github.syvovel.execlhelper.entity.EnumEmbeddedColumnType;
import io.github.syvovel.execlhelper.task.ExcelTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The README's example: exports two orders into the file named by the argument, reads it back and
 * prints the records.
 */
public class Example {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ESheet({
            // Entry order sets column order, with the list's columns spliced in where lines is
            // declared: id 0, product 1, quantity 2, customer 3.
            @EColumn(fieldName = "id"),
            @EColumn(fieldName = "lines", embeddedColumns = true, enumEmbeddedColumnType = EnumEmbeddedColumnType.LIST),
            @EColumn(fieldName = "customer")})
    public static class Order {
        private int id;
        private List<Line> lines;
        private String customer;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EColumns({@EColumn(fieldName = "product"), @EColumn(fieldName = "quantity")})
    public static class Line {
        private String product;
        private int quantity;
    }

    public static void main(String[] args) throws Exception {
        ExcelTaskManager manager = new ExcelTaskManager();

        ExcelTask<Order> export = new ExcelTask<>();
        export.setSheetName("orders");
        // Start row 0 means no header row; the read task must use the same index to find the first
        // record.
        export.setDataStartIndex(0);
        export.setDataClazz(Order.class);
        export.setData(Arrays.asList(
                new Order(1, Arrays.asList(new Line("pen", 3), new Line("ink", 1)), "Ann"),
                new Order(2, Arrays.asList(new Line("paper", 500)), "Bob")));
        // The export only fills the in-memory workbook, so it must be written to the stream before
        // the try closes both.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(args[0])) {
            manager.executeExportTask(new Excel(workbook), export);
            workbook.write(out);
        }

        ExcelTask<Order> read = new ExcelTask<>();
        read.setSheetName("orders");
        read.setDataStartIndex(0);
        read.setDataClazz(Order.class);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(args[0]))) {
            manager.executeReadTask(new Excel(workbook), read);
        }
        System.out.println("Read back from " + args[0] + ":");
        // After executeReadTask the task's data holds a list of records, as this cast assumes.
        for (Object order : (List<?>) read.getData()) {
            System.out.println(order);
        }
    }
}
