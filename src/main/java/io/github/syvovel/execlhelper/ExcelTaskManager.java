/*
 * Maps annotated data classes to rows of an XSSF sheet in both directions: export writes object
 * graphs into cells, and import rebuilds objects from cells. Both paths first turn the class's
 * @ESheet and nested @EColumns annotations into an ordered tree of column definitions, where
 * nested embedded fields take consecutive column numbers. Export walks the data recursively and
 * gives each object as many rows as its largest nested list or array needs, passing that row count
 * to each cell writer. Import groups rows into records by the merged regions starting at each
 * record's first row. It fills field-name maps level by level from a queue of nested tasks and
 * converts each non-empty map to the data class through a JSON round trip.
 */
package io.github.syvovel.execlhelper;

import com.alibaba.fastjson.JSON;

import io.github.syvovel.execlhelper.annotation.EColumn;
import io.github.syvovel.execlhelper.annotation.EColumns;
import io.github.syvovel.execlhelper.annotation.ESheet;
import io.github.syvovel.execlhelper.entity.EColumnInfo;
import io.github.syvovel.execlhelper.entity.EnumEmbeddedColumnType;
import io.github.syvovel.execlhelper.resolver.CellResolverFactory;
import io.github.syvovel.execlhelper.resolver.ReadCellValueResolver;
import io.github.syvovel.execlhelper.resolver.WriteCellValueResolver;
import io.github.syvovel.execlhelper.task.ERowInfo;
import io.github.syvovel.execlhelper.task.ExcelTask;
import io.github.syvovel.execlhelper.task.InnerTask;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Holds no instance state; the only shared state is the per-thread size cache, which export clears
 * after each task.
 */
public class ExcelTaskManager {

    /**
     * Per-thread cache from a nested list or array element to the row count it needs, filled by
     * calculateInnerCrossFieldRowSize so an element is sized once per task. HashMap keys go by
     * equals and hashCode, so two equal elements share one entry. executeExportTask clears it
     * after each task; import never touches it.
     */
    private static ThreadLocal<Map<Object, Integer>> crossFieldSizeMap = ThreadLocal.withInitial(HashMap::new);

    /**
     * Tasks run in the order given, each on the sheet its task names. A task whose data is null,
     * an empty array or an empty collection is skipped before its columns are parsed or its sheet
     * selected.
     */
    public void executeExportTask(Excel excel, ExcelTask... tasks) {
        for (ExcelTask task : tasks) {
            Object data = task.getData();
            if (data == null || data.getClass().isArray() && 0 == Array.getLength(data) || Collection.class.isAssignableFrom(data.getClass()) && 0 == ((Collection<?>) data).size()) {
                continue;
            }
            // Columns are kept in annotation order, which the insertion-ordered map preserves and
            // the writer follows.
            Map<EColumnInfo, Object> columns = new LinkedHashMap<>();
            parseESheet(task.getDataClazz(), columns);
            excel.useSheet(task.getSheetName());

            // The deque is the ancestor chain: the element being written sits on top with its
            // containers below it, and the whole chain is handed to each cell writer.
            Deque<Object> context = new LinkedList<>();
            context.push(data);

            doWrite(excel, columns, context, task.getDataStartIndex());
            context.clear();
            // Size entries are keyed by this task's own elements, so they are dropped before the
            // next task.
            crossFieldSizeMap.get().clear();
        }
    }

    /**
     * Writes whatever is on top of the context, starting at writeStartIndex, and returns the first
     * row after what it used. Arrays and collections write their elements one after another, each
     * pushed for its own call and popped after, threading the row index through. A plain object
     * takes crossRow rows. For example, an object whose list field holds three elements gets rows
     * r to r+2, its list elements are written at r, r+1 and r+2, and the next sibling starts at
     * r+3.
     */
    private int doWrite(Excel excel, Map<EColumnInfo, Object> columns, Deque<Object> context, int writeStartIndex) {
        try {
            Object data = context.peek();
            if (data == null) {
                // A null element or null embedded field writes nothing and uses no rows.
                return writeStartIndex;
            }
            if (data.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(data); i++) {
                    context.push(Array.get(data, i));
                    writeStartIndex = doWrite(excel, columns, context, writeStartIndex);
                    context.pop();
                }
            } else if (Collection.class.isAssignableFrom(data.getClass())) {
                Iterator iterator = ((Collection<?>) data).iterator();
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    context.push(item);
                    writeStartIndex = doWrite(excel, columns, context, writeStartIndex);
                    context.pop();
                }
            } else {
                // At least one row, or more when an embedded list or array, counted with its own
                // nested lists, needs more.
                int crossRow = calculateCrossFieldRowSize(columns, data, 1);
                for (Map.Entry<EColumnInfo, Object> entry : columns.entrySet()) {
                    EColumnInfo columnInfo = entry.getKey();
                    Object value = entry.getValue();

                    if (columnInfo.isEmbeddedColumns()) {
                        Map<EColumnInfo, Object> embeddedColumns = (Map<EColumnInfo, Object>) value;
                        Object embeddedValue = columnInfo.getField().get(data);
                        context.push(embeddedValue);
                        // Embedded values start on the same row as their parent. The returned
                        // index is ignored because crossRow already counts the rows they take, and
                        // the parent advances once below.
                        doWrite(excel, embeddedColumns, context, writeStartIndex);
                        context.pop();
                    } else {
                        WriteCellValueResolver writer = CellResolverFactory.getInstance(columnInfo.getWriteResolver());
                        // Each simple column gets the start row, its object's row count and the
                        // ancestor chain; what it takes from the chain is up to the resolver.
                        writer.write(excel, columnInfo, writeStartIndex, crossRow, context);
                    }
                }
                writeStartIndex += crossRow;
            }
            return writeStartIndex;
        } catch (Exception ex) {
            // Reflection and resolver failures surface as unchecked exceptions and end the whole
            // export, so later tasks are not run.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads each task's sheet into a new list that is set as the task's data before reading
     * starts, so the caller gets results through the task. Any earlier data on the task is
     * replaced.
     */
    public void executeReadTask(Excel excel, ExcelTask... tasks) {
        for (ExcelTask task : tasks) {
            Map<EColumnInfo, Object> columns = new LinkedHashMap<>();
            parseESheet(task.getDataClazz(), columns);
            excel.useSheet(task.getSheetName());

            List data = new ArrayList();
            task.setData(data);
            Deque<Object> context = new LinkedList<>();
            context.push(data);

            doRead(excel, columns, context, task, task.getDataStartIndex());
            System.out.println(context);
            context.clear();
        }
    }

    /**
     * Reads every record from readStartIndex to the sheet's last row into the list on top of the
     * context. Each record gets a map keyed by field name. Simple top-level columns come from the
     * record's first row. Each embedded column becomes an InnerTask over the record's row range;
     * its map or list is placed in the record map at once and filled through the task queue.
     */
    private void doRead(Excel excel, Map<EColumnInfo, Object> columns, Deque<Object> context, ExcelTask task, int readStartIndex) {
        try {
            // Records are row ranges: either one row, or a block that starts where merged regions
            // start.
            List<ERowInfo> rowInfos = readRowIndex(excel.getSheet(), readStartIndex);
            List data = (List) context.peek();

            // Queue of embedded levels still to read. Tasks are taken from the front and their own
            // embedded children are added at the back, so levels are filled breadth first.
            Deque<InnerTask> innerTaskQueue = new LinkedList<>();

            for (ERowInfo rowInfo : rowInfos) {
                Map<String, Object> target = new HashMap<>();

                for (Map.Entry<EColumnInfo, Object> entry : columns.entrySet()) {
                    EColumnInfo columnInfo = entry.getKey();
                    Object value = entry.getValue();
                    if (columnInfo.isEmbeddedColumns()) {
                        InnerTask current = new InnerTask((Map<EColumnInfo, Object>) value, rowInfo.getStartIndex(), rowInfo.getEndIndex());
                        setEmbeddedValue(columnInfo, current);
                        target.put(columnInfo.getFieldName(), current.getEmbeddedValue());
                        innerTaskQueue.addLast(current);
                    } else {
                        // Top-level simple cells are read only from the record's first row, which
                        // is where a merged cell keeps its value.
                        XSSFCell cell = excel.getCell(rowInfo.getStartIndex(), columnInfo.getOrder());
                        if (cell != null) {
                            ReadCellValueResolver reader = CellResolverFactory.getInstance(columnInfo.getReadResolver());
                            reader.resolve(cell, columnInfo.getField(), target);
                        }
                    }

                    // inner task handle
                    InnerTask innerTask = null;
                    // This loop sits inside the column loop, so the queue is drained right after
                    // each column, and an embedded column's whole subtree is read before the next
                    // top-level column.
                    while ((innerTask = innerTaskQueue.peek()) != null) {
                        Map<EColumnInfo, Object> eColumnInfo = innerTask.getEColumnInfo();

                        int nextStep;
                        // Walks the task's rows in steps; each step covers nextStep rows and, for
                        // a list, adds one element map. For example, a record spanning rows 5 to 7
                        // whose regions include one of height 3 starting at row 5 in an inner
                        // column gives a single step, so one list element with a child range of 5
                        // to 7. With no regions, the same record gives three elements, one per
                        // row.
                        for (int innerStartIndex = innerTask.getStartIndex(); innerStartIndex <= innerTask.getEndIndex(); innerStartIndex += nextStep) {
                            Object embeddedValue = innerTask.getEmbeddedValue();

                            // For a list, the element map is created and appended before it is
                            // filled; a non-list task fills the single map already placed in its
                            // parent.
                            if (innerTask.isContainer()) {
                                embeddedValue = new HashMap<>();
                                ((ArrayList) innerTask.getEmbeddedValue()).add(embeddedValue);
                            }

                            nextStep = 1;
                            // without merged regions the step stays one row
                            boolean calculatedFlag = rowInfo.getRegions() == null || rowInfo.getRegions().isEmpty();

                            for (Map.Entry<EColumnInfo, Object> eColumnEntry : eColumnInfo.entrySet()) {
                                EColumnInfo eColumn = eColumnEntry.getKey();
                                Object eValue = eColumnEntry.getValue();

                                if (!calculatedFlag) {
                                    int finalInnerStartIndex = innerStartIndex;
                                    // Only a region whose top-left cell is at this row and this
                                    // column counts. The first column that has one fixes the step,
                                    // and later columns do not change it.
                                    Optional<CellRangeAddress> regionOptional = rowInfo.getRegions().stream().filter(t -> t.getFirstRow() == finalInnerStartIndex && t.getFirstColumn() == eColumn.getOrder()).findFirst();
                                    if (regionOptional.isPresent()) {
                                        CellRangeAddress cellAddresses = regionOptional.get();
                                        nextStep = cellAddresses.getLastRow() - cellAddresses.getFirstRow() + 1;
                                        calculatedFlag = true;
                                    }
                                }

                                if (eColumn.isEmbeddedColumns()) {
                                    // The child range ends at the last row of the current step, as
                                    // known when this column is reached.
                                    int nextInnerEndIndex = innerStartIndex + nextStep - 1;
                                    InnerTask next = new InnerTask((Map<EColumnInfo, Object>) eValue, innerStartIndex, nextInnerEndIndex);

                                    // setEmbeddedValue picks a list or a map from the field type.
                                    // The value is linked into the parent map now and filled
                                    // later, when the queue reaches the new task.
                                    setEmbeddedValue(eColumn, next);
                                    ((Map) embeddedValue).put(eColumn.getFieldName(), next.getEmbeddedValue());
                                    innerTaskQueue.addLast(next);
                                } else {
                                    XSSFCell cell = excel.getCell(innerStartIndex, eColumn.getOrder());
                                    if (cell == null) {
                                        XSSFRow row = excel.getSheet().getRow(innerStartIndex);
                                        // getLastCellNum is one past the last cell index, and -1
                                        // for a row without cells. So this holds when the column
                                        // is at or past the row's last cell, or the row is absent. The
                                        // column is then skipped; later rows of the task are still
                                        // read, and an entry left empty is dropped below. A null cell
                                        // in a column before that point is passed on to the resolver
                                        // as null.
                                        if (row == null || row.getLastCellNum() <= eColumn.getOrder() + 1) {
                                            continue;
                                        }
                                    }

                                    ReadCellValueResolver reader = CellResolverFactory.getInstance(eColumn.getReadResolver());
                                    reader.resolve(cell, eColumn.getField(), (Map<String, Object>) embeddedValue);
                                }
                            }

                            // List entries with no value at any depth are dropped from the list.
                            if (innerTask.isContainer() && checkEmptyDepth(embeddedValue)) {
                                ((ArrayList) innerTask.getEmbeddedValue()).remove(embeddedValue);
                            }
                        }

                        // The task is removed only after all its steps, so the tasks it queued
                        // wait behind any already queued.
                        innerTaskQueue.pop();
                    }
                }

                // Records whose map holds no non-null simple value at any depth, such as blank
                // rows, are not added.
                if (!checkEmptyDepth(target)) {
                    // The field-name map goes through JSON text so that fastjson builds an
                    // instance of the task's data class, with its nested lists and objects, from
                    // the keys.
                    String json = JSON.toJSONString(target);
                    data.add(JSON.parseObject(json, task.getDataClazz()));
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true when data holds no non-null value other than maps and collections, searching
     * breadth first. For example, {a: null, b: [{c: null}]} is empty, while {a: {b: "x"}} is not.
     * A non-container argument such as a string counts as not empty, and null counts as empty.
     */
    private boolean checkEmptyDepth(Object data) {
        if (data == null) {
            return true;
        }

        Deque<Object> containerQueue = new LinkedList<>();
        Function<Object, Boolean> checkContainer = t -> {
            if (t == null) {
                return false;
            }
            return Map.class.isAssignableFrom(t.getClass()) || Collection.class.isAssignableFrom(t.getClass()) || Array.class.isAssignableFrom(t.getClass());
        };
        // Nested containers are queued for later rather than scanned now; any other non-null value
        // marks the current container as not empty.
        BiConsumer<Object, AtomicBoolean> handleTaskConsumer = (e, empty) -> {
            if (e != null) {
                if (checkContainer.apply(e)) {
                    containerQueue.addLast(e);
                } else {
                    empty.set(false);
                }
            }
        };
        Function<Object, AtomicBoolean> checkEmptyFunction = t -> {
            AtomicBoolean empty = new AtomicBoolean(true);

            if (t == null) {
                return empty;
            }
            if (Map.class.isAssignableFrom(t.getClass())) {
                for (Iterator<Map.Entry<String, Object>> iterator = ((Map) t).entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Object> entry = iterator.next();

                    Object e = entry.getValue();

                    handleTaskConsumer.accept(e, empty);
                    // Stops at the first real value, since nothing else can make the result empty
                    // again.
                    if (!empty.get()) {
                        return empty;
                    }
                }
            } else if (Collection.class.isAssignableFrom(t.getClass())) {
                for (Iterator iterator = ((Collection) t).iterator(); iterator.hasNext(); ) {
                    Object e = iterator.next();
                    handleTaskConsumer.accept(e, empty);
                    if (!empty.get()) {
                        return empty;
                    }
                }
            } else if (Array.class.isAssignableFrom(t.getClass())) {
                for (int i = 0; i < Array.getLength(t); i++) {
                    Object e = Array.get(t, i);
                    handleTaskConsumer.accept(e, empty);
                    if (!empty.get()) {
                        return empty;
                    }
                }
            } else {
                empty.set(false);
            }
            return empty;
        };

        AtomicBoolean innerEmpty = checkEmptyFunction.apply(data);
        Object container = null;
        // Queued containers are checked only while everything seen so far is empty. The queue is
        // local, so any leftovers are discarded.
        while (innerEmpty.get() && (container = containerQueue.peek()) != null) {
            containerQueue.pop();

            innerEmpty = checkEmptyFunction.apply(container);
        }
        return innerEmpty.get();
    }

    /**
     * Prepares the value an embedded field's task fills. An array or collection field gets a new
     * ArrayList and its task is marked as a container. Otherwise the field gets a HashMap when its
     * type has a public no-argument constructor. For any other type, the task's value is set to
     * null.
     */
    private void setEmbeddedValue(EColumnInfo columnInfo, InnerTask task) throws Exception {
        Object embeddedValue = null;
        Class clazz = columnInfo.getField().getType();
        if (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
            embeddedValue = new ArrayList<>();
            task.setContainer(true);
        } else {
            if (Arrays.stream(clazz.getConstructors()).anyMatch(k -> k.getParameterCount() == 0)) {
                embeddedValue = new HashMap<>();
                task.setContainer(false);
            }
        }
        task.setEmbeddedValue(embeddedValue);
    }

    /**
     * Splits the sheet from startRow through its last row into records. At each row, the merged
     * regions that start there decide the record: it runs to the largest last row among them, and
     * every merged region lying wholly inside that range is moved from the working list into the
     * record. A row where no region starts forms a one-row record with no region list.
     */
    private static List<ERowInfo> readRowIndex(XSSFSheet sheet, int startRow) {
        List<ERowInfo> indexs = new ArrayList<>();

        // getLastRowNum is the index of the last row, so this holds when startRow lies past it,
        // e.g. startRow 4 on a sheet whose last row is 3.
        if (sheet.getLastRowNum() - startRow + 1 < 1) {
            return indexs;
        }

        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();

        int currentStartRow = startRow;
        while (currentStartRow <= sheet.getLastRowNum()) {
            int finalCurrentStartRow = currentStartRow;

            ERowInfo current = null;

            List<CellRangeAddress> currentMergedRegions = mergedRegions.stream().filter(t -> t.getFirstRow() == finalCurrentStartRow).collect(Collectors.toList());
            if (currentMergedRegions.size() > 0) {
                // For example, regions over rows 3 to 5 and rows 3 to 4 both start at row 3, so
                // the record is rows 3 to 5. It takes both of them, plus a region over rows 4 to 5
                // in another column, and the next record starts at row 6.
                current = currentMergedRegions.stream()
                        .max(Comparator.comparingInt(CellRangeAddressBase::getLastRow))
                        .map(region -> {
                            ERowInfo row = new ERowInfo();
                            row.setStartIndex(region.getFirstRow());
                            row.setEndIndex(region.getLastRow());
                            row.setRegions(new ArrayList<>());
                            return row;
                        }).get();

                ERowInfo finalCurrent = current;
                // Claimed regions leave the working list, so later rows scan fewer regions.
                mergedRegions.removeIf(t -> {
                    boolean removeFlag = t.getFirstRow() >= finalCurrent.getStartIndex() && t.getLastRow() <= finalCurrent.getEndIndex();
                    if (removeFlag) {
                        finalCurrent.getRegions().add(t);
                    }
                    return removeFlag;
                });

                currentStartRow = current.getEndIndex() + 1;
            } else {
                current = new ERowInfo();
                current.setStartIndex(currentStartRow);
                current.setEndIndex(currentStartRow);
                currentStartRow++;
            }

            indexs.add(current);
        }

        return indexs;
    }

    /**
     * Element type used to parse a field's columns. It is the first type argument of a
     * parameterized field, e.g. Item for List<Item>; otherwise it is the field's declared class,
     * which may still be an array that parseColumn unwraps.
     */
    private Class fieldType(Field field) {
        if (ParameterizedType.class.isAssignableFrom(field.getGenericType().getClass())) {
            return (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        }
        return (Class) field.getGenericType();
    }

    /**
     * True for embedded columns typed as a list or an array, the only kinds that add rows when
     * sizing.
     */
    private boolean needCrossHandle(EColumnInfo t) {
        return t.isEmbeddedColumns() && (EnumEmbeddedColumnType.LIST.equals(t.getEmbeddedColumnType()) || EnumEmbeddedColumnType.ARRAY.equals(t.getEmbeddedColumnType()));
    }

    /**
     * Element count of an embedded value by its declared kind; any other kind counts as zero.
     */
    private int embeddedFieldSize(EColumnInfo t, Object data) {
        if (EnumEmbeddedColumnType.ARRAY.equals(t.getEmbeddedColumnType())) {
            return Array.getLength(data);
        } else if (EnumEmbeddedColumnType.LIST.equals(t.getEmbeddedColumnType())) {
            return ((Collection<?>) data).size();
        }
        return 0;
    }

    /**
     * calculate cross field(embedded fields) of line count
     *
     * @param columns  column definitions of the current level
     * @param data     the object whose embedded fields are counted
     * @param crossRow minimum line count
     * @return the largest line count needed by the object
     * @throws IllegalAccessException
     */
    private int calculateCrossFieldRowSize(Map<EColumnInfo, Object> columns, Object data, int crossRow) throws IllegalAccessException {
        // Starts with the minimum, so the result is never below it and the final max always has a
        // value.
        List<Integer> valueCountList = new ArrayList<>();

        valueCountList.add(crossRow);
        for (Map.Entry<EColumnInfo, Object> entry : columns.entrySet()) {
            EColumnInfo columnInfo = entry.getKey();
            // Only list and array embedded fields add rows; a single embedded object shares its
            // parent's rows.
            if (columnInfo.isEmbeddedColumns() && data != null) {
                Object value = entry.getValue();
                Object innerEmbeddedValues = columnInfo.getField().get(data);

                if (innerEmbeddedValues == null) {
                    continue;
                }
                if (EnumEmbeddedColumnType.ARRAY.equals(columnInfo.getEmbeddedColumnType())) {
                    int arrayCount = Array.getLength(innerEmbeddedValues);

                    Map<EColumnInfo, Object> innerColumns = (Map<EColumnInfo, Object>) value;

                    List<EColumnInfo> innerEmbeddedColumns = innerColumns.entrySet().stream().filter(t -> needCrossHandle(t.getKey())).map(t -> t.getKey()).collect(Collectors.toList());
                    if (innerEmbeddedColumns.size() > 0) {
                        // 对数组中的每个元素计算跨行数，将超出一行的部分加到外层字段数组长度上
                        int innerEmbeddedCrossSize = 0;
                        // For example, an array of two elements, where the first needs three rows
                        // for its own nested list and the second needs one, gives 2 + (3 - 1) = 4
                        // rows.
                        for (int i = 0; i < Array.getLength(innerEmbeddedValues); i++) {
                            Object innerEmbeddedValue = Array.get(innerEmbeddedValues, i);
                            innerEmbeddedCrossSize = calculateInnerCrossFieldRowSize(innerEmbeddedValue, innerEmbeddedColumns, innerColumns);
                            if (innerEmbeddedCrossSize > 1) {
                                arrayCount += (innerEmbeddedCrossSize - 1);
                            }
                        }
                    }
                    valueCountList.add(arrayCount);
                } else if (EnumEmbeddedColumnType.LIST.equals(columnInfo.getEmbeddedColumnType())) {
                    // Counts the same way as the array branch, over the collection's elements in
                    // iteration order.
                    int arrayCount = ((Collection<?>) innerEmbeddedValues).size();

                    Map<EColumnInfo, Object> innerColumns = (Map<EColumnInfo, Object>) value;

                    List<EColumnInfo> innerEmbeddedColumns = innerColumns.entrySet().stream().filter(t -> needCrossHandle(t.getKey())).map(t -> t.getKey()).collect(Collectors.toList());
                    if (innerEmbeddedColumns.size() > 0) {
                        // 对集合中的每个元素计算跨行数，将超出一行的部分加到外层字段集合长度上
                        int innerEmbeddedCrossSize = 0;
                        for (Iterator iterator = ((Collection<?>) innerEmbeddedValues).iterator(); iterator.hasNext(); ) {
                            Object innerEmbeddedValue = iterator.next();
                            innerEmbeddedCrossSize = calculateInnerCrossFieldRowSize(innerEmbeddedValue, innerEmbeddedColumns, innerColumns);
                            if (innerEmbeddedCrossSize > 1) {
                                arrayCount += (innerEmbeddedCrossSize - 1);
                            }
                        }
                    }
                    valueCountList.add(arrayCount);
                }
            }
        }

        // Takes the largest of the minimum and each counted field, since sibling embedded fields
        // are written from the same start row.
        return valueCountList.stream().max(Comparator.comparingInt(t -> t)).get();
    }

    /**
     * Rows that one nested list or array element needs, found through calculateCrossFieldRowSize
     * with a minimum of one. Returns 0 for a null element, or for one whose list and array fields
     * are all null or empty; the caller only adds counts above one. Computed sizes are cached per
     * element for the rest of the export task.
     */
    private int calculateInnerCrossFieldRowSize(Object innerData, List<EColumnInfo> innerEmbeddedColumns, Map<EColumnInfo, Object> innerColumns) throws IllegalAccessException {
        if (innerData != null) {
            if (crossFieldSizeMap.get().containsKey(innerData)) {
                return crossFieldSizeMap.get().get(innerData);
            }

            boolean requireInnerHandle = innerEmbeddedColumns.stream().anyMatch(t -> {
                try {
                    Object fieldValue = t.getField().get(innerData);
                    if (fieldValue == null) {
                        return false;
                    }
                    return (embeddedFieldSize(t, fieldValue)) > 0;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });

            if (requireInnerHandle) {
                int crossSize = calculateCrossFieldRowSize(innerColumns, innerData, 1);
                crossFieldSizeMap.get().put(innerData, crossSize);
                return crossSize;
            }
        }
        return 0;
    }

    private void parseESheet(Class dataClazz, Map<EColumnInfo, Object> columns) {
        ESheet esheet = (ESheet) dataClazz.getDeclaredAnnotation(ESheet.class);

        EColumn[] eColumns = esheet.value();

        int floor = 1;
        AtomicInteger order = new AtomicInteger(0);

        for (EColumn col : eColumns) {
            if (!col.embeddedColumns()) {
                EColumnInfo columnInfo = EColumnInfo.getColumnInfo(floor, order.getAndIncrement(), dataClazz, col);
                // Simple top-level entries map to the data class; only embedded entries' values
                // are read, as nested column maps.
                columns.put(columnInfo, dataClazz);
            } else {
                Field field = ReflectionUtils.findField(dataClazz, col.fieldName());

                int columnOrder = order.get();
                Map<EColumnInfo, Object> innerColumns = parseColumn(floor + 1, order, fieldType(field));
                EColumnInfo columnInfo = EColumnInfo.getColumnInfo(floor, columnOrder, dataClazz, col);
                columns.put(columnInfo, innerColumns);
            }
        }
    }

    private Map<EColumnInfo, Object> parseColumn(int floor, AtomicInteger order, Class embeddedClass) {
        if (embeddedClass.isArray()) {
            return parseColumn(floor, order, embeddedClass.getComponentType());
        } else if (Collection.class.isAssignableFrom(embeddedClass)) {
            ParameterizedType parameterizedType = (ParameterizedType) embeddedClass.getGenericSuperclass();
            Type actualTypeArgument = parameterizedType.getActualTypeArguments()[0];
            return parseColumn(floor, order, (Class) actualTypeArgument);
        }

        Map<EColumnInfo, Object> columns = new LinkedHashMap<>();

        EColumns eEmbeddedColumns = (EColumns) embeddedClass.getDeclaredAnnotation(EColumns.class);
        EColumn[] embeddedColumns = eEmbeddedColumns.value();

        for (EColumn col : embeddedColumns) {
            if (!col.embeddedColumns()) {
                EColumnInfo columnInfo = EColumnInfo.getColumnInfo(floor, order.getAndIncrement(), embeddedClass, col);
                columns.put(columnInfo, col);
            } else {
                Field field = ReflectionUtils.findField(embeddedClass, col.fieldName());

                int columnOrder = order.get();
                Map<EColumnInfo, Object> nextInnerColumns = parseColumn(floor + 1, order, fieldType(field));
                EColumnInfo columnInfo = EColumnInfo.getColumnInfo(floor, columnOrder, embeddedClass, col);
                columns.put(columnInfo, nextInnerColumns);
            }
        }

        return columns;
    }
}
