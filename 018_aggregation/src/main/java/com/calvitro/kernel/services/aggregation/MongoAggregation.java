/*
 * Writes precomputed aggregate rows into a MongoDB live data collection. For each row, the model's
 * group values are read by field name in priority order and converted to strings. For each
 * aggregate, one document is inserted with an _id, group key, attribute name, value, and numbered
 * group fields. AVG documents also get a count and a sum. The public constants are the document
 * field names.
 */
package com.calvitro.kernel.services.aggregation;

import ch.lambdaj.Lambda;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.engine.mongo.MongoDBLiveData;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.WriteConcern;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.convert.ConversionService;

public class MongoAggregation extends MongoDBLiveData implements CalculateAggregation {

    public static final String _id = "_id";

    public static final String attr = "attr";

    public static final String cnt = "cnt";

    public static final String _count = "_count";

    public static final String _sum = "_sum";

    public static final String rowcount = "rowcount";

    public static final String group = "group";

    private static Logger log = LoggerFactory.getLogger(MongoAggregation.class);

    private ConversionService conversionService;

    @Override
    public void storeAggregations(final Iterable<Map<String, Object>> aggregateRows, String liveDataName,
                                  final AggregationModel model) {
        int num = 0;
        DBCollection col = getLiveDataCollection(liveDataName);
        // Sorted by priority, which fixes the order of values in the group key and the numbering
        // of group0, group1 and so on.
        final List<AggregationGroup> groupDefs = Lambda.sort(model.getGroups().values(), Lambda.on(AggregationGroup.class)
                        .getPriority());
        for (final Map<String, Object> row : aggregateRows) {
            // A lazy Guava view: the conversion runs again every time the groups are iterated,
            // once for the key and once for the group fields, per aggregate.
            Iterable<String> groups = Iterables.transform(groupDefs, new Function<AggregationGroup, String>() {
                @Override
                @Nullable
                public String apply(@Nullable AggregationGroup input) {
                    String convert = conversionService.convert(row.get(input.getField().getName()),
                                    String.class);
                    // A value that converts to null is stored as the text "null".
                    if (convert == null) {
                        return "null";
                    }
                    return convert;
                }
            });
            for (Aggregate aggregate : model.getAggregates()) {
                // The _id and group key the live updates use (MongoDBLiveData), group values
                // HTML-escaped: e.g. group values "DE" and "web" and field "total" give _id
                // "DE>web>total", and "DE>web||total" for MIN and MAX; with no groups "|>total".
                final String groupKey = createGroupKey(Iterables.toArray(groups, String.class));
                final boolean minMax = aggregate.getOperator() == AggregateOperator.MIN
                                || aggregate.getOperator() == AggregateOperator.MAX;
                BasicDBObject obj = new BasicDBObject(_id, minMax ? createAttributeKey(aggregate.getFieldName(), groupKey)
                                : groupKey + '>' + aggregate.getFieldName());
                obj.append(group, groupKey);
                Number aggregateCount = conversionService.convert(row.get(aggregate.getFieldName()), Number.class);
                // cnt holds the aggregate value, made primitive by toPrimitive.
                obj.append(attr, aggregate.getFieldName()).append(cnt, toPrimitive(aggregateCount));
                if (aggregate.getOperator() == AggregateOperator.AVG) {
                    // AVG needs a "rowcount" entry in the row. The sum is rowcount times the
                    // average, e.g. rowcount 4 and average 2.5 give _sum 10.
                    Long rowCount = ((Number) row.get(rowcount)).longValue();
                    obj.append(_count, rowCount)
                                    .append(_sum, rowCount * aggregateCount.doubleValue());
                }
                // Adds one field per group in priority order, for example group0 "DE" and group1
                // "web".
                int i = 0;
                for (String groupStr : groups) {
                    obj.put(group + i++, groupStr);
                }
                log.debug("insert mongo object:{} in {}", obj, liveDataName);
                // Unacknowledged write: the insert returns without waiting for the server, so
                // write errors are not reported here.
                col.insert(obj, WriteConcern.UNACKNOWLEDGED);
            }
            // Counts rows, not documents: 3 rows with 2 aggregates log 3 while 6 documents are
            // inserted.
            num++;
        }
        log.info("inserted {} aggregations", num);
    }

    /**
     * BigDecimal becomes a double and BigInteger a long, so the value is stored as a plain number;
     * other numbers, and null, are returned unchanged.
     */
    private Number toPrimitive(Number cnt) {
        if (cnt instanceof BigDecimal) {
            return cnt.doubleValue();
        } else if (cnt instanceof BigInteger) {
            return cnt.longValue();
        }
        return cnt;
    }

    @Required
    public void setConversionService(ConversionService conversionService) {
        this.conversionService = conversionService;
    }
}
