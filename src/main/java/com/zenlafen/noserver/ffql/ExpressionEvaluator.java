/*
 * Turns nodes of an ANTLR query-expression tree into Java values, evaluated against one model
 * object and a map of models. The static factory maps a node's operator text to an evaluator
 * subclass, and the final evaluate wraps each subclass's privateEval with trace logging.
 * Arithmetic and bitwise evaluators recurse through ABSTRACT_MATH.eval, which resolves leaves as
 * literals or field values and sends inner nodes back through the factory. Dates travel as
 * millisecond Longs built by getLiteral and extractDateFromDateText. LITERAL, RANDOM, DATE_ADD and
 * DATE_ROUND cache their first result in instance fields, so a reused instance returns that same
 * value on later calls.
 */
package com.zenlafen.noserver.ffql;

import com.zenlafen.core.common.model.FFGeoLocation;
import com.zenlafen.core.common.util.DateUtil;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.MemberMetaData;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.service.AppDataService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.antlr.runtime.tree.Tree;

/**
 * Base type for every node evaluator; callers get an instance from getEvaluatorForExpression and
 * call evaluate, while subclasses implement privateEval.
 */
public abstract class ExpressionEvaluator {

    // Factory Method for Evaluators
    public static ExpressionEvaluator getEvaluatorForExpression(final String operator) {

        // Symbols and operator words are matched exactly, so "Plus" does not select addition. Only
        // the keywords (now, today, null, true and the like) ignore case.
        if (operator.equals("+") || operator.equals("plus"))
            return new MATH(MATH_OPERATOR.PLUS);
        if (operator.equals("-") || operator.equals("minus"))
            return new MATH(MATH_OPERATOR.MINUS);
        if (operator.equals("/") || operator.equals("div"))
            return new MATH(MATH_OPERATOR.DIVIDE);
        if (operator.equals("*") || operator.equals("times"))
            return new MATH(MATH_OPERATOR.MULTIPLY);
        if (operator.equals("%") || operator.equals("mod"))
            return new MATH(MATH_OPERATOR.MODULUS);
        if (operator.equals("&") || operator.equals("bwand"))
            return new BITWISE(BITWISE_OPERATOR.AND);
        if (operator.equals("|") || operator.equals("bwior"))
            return new BITWISE(BITWISE_OPERATOR.IOR);
        if (operator.equals("^") || operator.equals("bwxor"))
            return new BITWISE(BITWISE_OPERATOR.XOR);
        if (operator.equals("concat"))
            return new CONCAT();
        // All date and boolean keywords map to LITERAL; the actual value is produced later by
        // getLiteral, which reads the same text.
        if (operator.equalsIgnoreCase("now"))
            return new LITERAL();
        if (operator.equalsIgnoreCase("today"))
            return new LITERAL();
        if (operator.equalsIgnoreCase("tomorrow"))
            return new LITERAL();
        if (operator.equalsIgnoreCase("yesterday"))
            return new LITERAL();
        if (operator.equalsIgnoreCase("null"))
            return new NULL();
        if (operator.equalsIgnoreCase("true"))
            return new LITERAL();
        if (operator.equalsIgnoreCase("false"))
            return new LITERAL();
        if (operator.equals("random"))
            return new RANDOM();
        if (operator.equals("distance"))
            return new DISTANCE();
        if (operator.equals("date_add"))
            return new DATE_ADD();
        if (operator.equals("date_round"))
            return new DATE_ROUND();
        // The field-name test runs after every keyword check, so a keyword such as "now" never
        // becomes a field reference. Any other text, such as a quoted string or a number, falls
        // through to LITERAL.
        if (MemberMetaData.isValidQualifiedMemberName(operator))
            return new IVAR();
        else
            return new LITERAL();
    }

    // ----------------------------
    // Abstract Evaluator interface
    // ----------------------------

    public final Object evaluate(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
        // Every evaluation passes through here, so trace output covers nested nodes as they
        // recurse.
        final Object evaluated = privateEval(dataSet, obj, t);
        // The guard keeps treeToString from building a string when tracing is off.
        if (NoServerLoggerWrapper.isTrace()) {
            NoServerLoggerWrapper.trace(getClass().getName(), "Tree Node " + AppDataService.treeToString(t, false) + " evaluated to " + evaluated);
        }
        return evaluated;
    }

    /**
     * Implementations get the whole node t, check its child count themselves and read operands
     * from its children.
     */
    public abstract Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException;

    // Utility methods
    public static Date extractDateFromDateText(final Map<String, FFModel> dataSet, final FFModel obj, final Tree dateTree, final String dateText) throws QueryException {
        // Keywords ignore case. date_add and date_round are evaluated on dateTree itself, so a
        // date function can be nested as the date operand of another.
        final Date date;
        if ("now".equalsIgnoreCase(dateText)) {
            date = new Date();
        } else if ("today".equalsIgnoreCase(dateText)) {
            date = DateUtil.today().getTime();
        } else if ("tomorrow".equalsIgnoreCase(dateText)) {
            date = DateUtil.tomorrow().getTime();
        } else if ("yesterday".equalsIgnoreCase(dateText)) {
            date = DateUtil.yesterday().getTime();
        } else if ("date_add".equalsIgnoreCase(dateText)) {
            // A fresh instance is created so no cached result from another node is reused; the
            // returned Long of milliseconds is wrapped back into a Date.
            date = new Date(new DATE_ADD().privateEval(dataSet, obj, dateTree));
        } else if ("date_round".equalsIgnoreCase(dateText)) {
            date = new Date(new DATE_ROUND().privateEval(dataSet, obj, dateTree));
        } else {
            // Anything else must be a quoted ISO8601 string: the first and last characters are
            // dropped before parsing, so text needs at least two characters.
            date = MemberMetaData.getDateFromISO8601String(dateText.substring(1, dateText.length() - 1));
        }
        return date;
    }

    // Note that, if we have to deal with Strings which look like dates, we will return a Date which looks like a Long.
    public static Object getLiteral(final String text) throws QueryException {
        // Quoted text is first tried as an ISO8601 date and becomes a Long of milliseconds on
        // success; any failure while parsing falls back to the unquoted string. An empty text
        // fails at charAt(0) before this test.
        if (text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'') {
            final String stringLiteral = text.substring(1, text.length() - 1);
            try {
                final Date date = MemberMetaData.getDateFromISO8601String(stringLiteral);
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace("ExpressionEvaluator", "Evaluated expression " + stringLiteral + " to ISO8601 Date " + MemberMetaData.getISO8601StringFromDate(date) + " timeInMillisSince1970 " + date.getTime());
                }
                return date.getTime();
            } catch (final Throwable e) {
                if (NoServerLoggerWrapper.isTrace()) {
                    NoServerLoggerWrapper.trace("ExpressionEvaluator", "Evaluated expression to String literal " + stringLiteral);
                }
                return stringLiteral;
            }
        }

        // Not delimited in quotes, treated as System keywords or Numbers
        if (MemberMetaData.toNumber(text) != null) {
            return MemberMetaData.toNumber(text);
        } else if (text.equalsIgnoreCase("now")) {
            return System.currentTimeMillis();
        } else if (text.equalsIgnoreCase("today")) {
            return DateUtil.today().getTime().getTime();
        } else if (text.equalsIgnoreCase("tomorrow")) {
            return DateUtil.tomorrow().getTime().getTime();
        } else if (text.equalsIgnoreCase("yesterday")) {
            return DateUtil.yesterday().getTime().getTime();
        } else if (text.equalsIgnoreCase("null")) {
            return null;
        } else if (text.equalsIgnoreCase("true")) {
            return true;
        } else if (text.equalsIgnoreCase("false")) {
            return false;
        } else if (MemberMetaData.isValidQualifiedMemberName(text)) {
            throw new QueryException("Somehow trying to treat a valid field name - " + text + " - as a literal");
        } else {
            throw new QueryException("getLiteral cannot understand " + text);
        }
    }

    /**
     * A null obj yields null instead of an error. Any failure while following references is
     * wrapped in a QueryException so callers handle one exception type.
     */
    private static Object getIvar(final String text, final FFModel obj) throws QueryException {
        if (obj == null) {
            return null;
        } else if (MemberMetaData.isValidQualifiedMemberName(text)) {
            try {
                return obj.getIvarFollowingReferences(text);
            } catch (final Throwable t) {
                throw new QueryException(t);
            }
        } else {
            throw new QueryException("Somehow trying to get an IVAR for an invalid field name : " + text);
        }

    }

    // ---------------------
    // Evaluator Definitions
    // ---------------------
    public static enum MATH_OPERATOR { PLUS, MINUS, DIVIDE, MULTIPLY, MODULUS }

    // A Helper class to do the actual math
    public static abstract class MATH_OPERATION {
        /**
         * Produces the result of the operator and operands captured at construction.
         */
        public abstract Object eval() throws QueryException;
    }

    /**
     * All arithmetic runs on doubles, so integer operands still give a Double: 7 / 2 gives 3.5 and
     * 7 % 2 gives 1.0. Dividing by zero yields Infinity or NaN by IEEE rules instead of throwing.
     */
    public static class MATH_DOUBLE_OPERATION extends MATH_OPERATION {

        private MATH_OPERATOR op;
        private double d1;
        private double d2;

        public MATH_DOUBLE_OPERATION(MATH_OPERATOR op, double d1, double d2) {
            this.op = op;
            this.d1 = d1;
            this.d2 = d2;
        }

        @Override
        public Object eval() throws QueryException {
            switch (op) {
                case PLUS:
                    return (d1 + d2);
                case MINUS:
                    return (d1 - d2);
                case DIVIDE:
                    return (d1 / d2);
                case MULTIPLY:
                    return (d1 * d2);
                case MODULUS:
                    return (d1 % d2);
                default:
                    throw new QueryException("Unknown operator " + op);
            }
        }

    }

    // a base class for '+', '-', '/', '*', '%' etc.
    public static abstract class ABSTRACT_MATH extends ExpressionEvaluator {

        // Our entry point
        protected Object eval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
            // For a leaf, the factory is used only to classify the text. A "null" leaf maps to
            // NULL, a LITERAL subtype, and so yields null. A leaf that classifies as another
            // evaluator, such as "random", raises IllegalArgumentException rather than
            // QueryException.
            if (t.getChildCount() == 0) {
                // A leaf may be a literal (date, integer, float) or a field reference
                final ExpressionEvaluator eval = getEvaluatorForExpression(t.getText());
                if (eval instanceof LITERAL) {
                    return getLiteral(t.getText());
                } else if (eval instanceof IVAR) {
                    return getIvar(t.getText(), obj);
                } else {
                    throw new IllegalArgumentException("ABSTRACT_MATH evaluator expected LITERAL or IVAR but found " + eval.getClass().getSimpleName());
                }

            } else {
                // Inner nodes go back through the factory and evaluate, so (a + 2) * 3 recurses:
                // the MULTIPLY node evaluates the PLUS node first.
                return getEvaluatorForExpression(t.getText()).evaluate(dataSet, obj, t);
            }
        }

    }

    /**
     * Applies one binary arithmetic operator chosen by the factory; instances are made only
     * through getEvaluatorForExpression.
     */
    public static class MATH extends ABSTRACT_MATH {

        private static String CLASS_NAME = MATH.class.getName();

        private MATH_OPERATOR mathOperator;

        private MATH(MATH_OPERATOR op) {
            mathOperator = op;
        }

        // Our entry point
        @Override
        public Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
            if (t.getChildCount() != 2) {
                throw new QueryException("MATH node must have exactly 2 children");
            }
            final Object val1 = eval(dataSet, obj, t.getChild(0));
            final Object val2 = eval(dataSet, obj, t.getChild(1));
            // Null or string operands are rejected. Date literals pass because they are Longs, so
            // now minus a quoted date gives elapsed milliseconds as a Double.
            if ((val1 instanceof Number) && (val2 instanceof Number)) {
                Number num1 = (Number) val1;
                Number num2 = (Number) val2;
                return new MATH_DOUBLE_OPERATION(mathOperator, num1.doubleValue(), num2.doubleValue()).eval();
            } else {
                throw new QueryException("MATH node can only operate on 2 NUMERIC values - val1 is " + (val1 == null ? "null" : val1.getClass().getName()) + " : " + val1 + " - val2 is " + (val2 == null ? "null" : val2.getClass().getName()) + " : " + val2);
            }

        }

    }

    /**
     * Operators for the BITWISE evaluator; the factory maps &, | and ^ (or bwand, bwior, bwxor) to
     * AND, IOR and XOR.
     */
    public static enum BITWISE_OPERATOR { AND, IOR, XOR }

    // A Helper class to do the actual math
    public static class BITWISE_OPERATION {

        private long l1;
        private long l2;
        private BITWISE_OPERATOR op;

        protected BITWISE_OPERATION(BITWISE_OPERATOR op, long l1, long l2) {
            this.l1 = l1;
            this.l2 = l2;
            this.op = op;
        }

        public Long eval() throws QueryException {
            switch (op) {
                case AND:
                    return (Long.valueOf(l1 & l2));
                case IOR:
                    return (Long.valueOf(l1 | l2));
                case XOR:
                    return (Long.valueOf(l1 ^ l2));
                default:
                    throw new QueryException("Unknown operator " + op);
            }
        }

    }

    /**
     * Same operand handling as MATH, but combines the two values bit by bit.
     */
    public static class BITWISE extends ABSTRACT_MATH {

        private static String CLASS_NAME = BITWISE.class.getName();

        private BITWISE_OPERATOR bitwiseOperator;

        private BITWISE(BITWISE_OPERATOR op) {
            bitwiseOperator = op;
        }

        // Our entry point
        @Override
        public Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
            if (t.getChildCount() != 2) {
                throw new QueryException("BITWISE node must have exactly 2 children");
            }
            final Object val1 = eval(dataSet, obj, t.getChild(0));
            final Object val2 = eval(dataSet, obj, t.getChild(1));
            if ((val1 instanceof Number) && (val2 instanceof Number)) {
                Number num1 = (Number) val1;
                Number num2 = (Number) val2;
                // longValue truncates fractions before the operation: 5.9 & 3 becomes 5 & 3, which
                // is 1.
                return new BITWISE_OPERATION(bitwiseOperator, num1.longValue(), num2.longValue()).eval();
            } else {
                throw new QueryException("BITWISE operator can only operate on 2 NUMERIC values");
            }

        }

    }

    /**
     * Picks the guid of one object drawn at random from the values of dataSet.
     */
    public static class RANDOM extends ExpressionEvaluator {

        private Object evaluated = null;

        @Override
        public Object privateEval(Map<String, FFModel> dataSet, FFModel ignoreThisObj, Tree t) throws QueryException {

            // The cache check comes before validation, so once a guid is chosen this instance
            // returns it for every later node and object.
            if (evaluated != null) {
                return evaluated;
            }

            if (t.getChildCount() != 1) {
                throw new QueryException("RANDOM operator can only have 1 operand");
            }

            Tree operand = t.getChild(0);

            if (operand.getChildCount() != 0) {
                throw new QueryException("RANDOM operator must have a leaf operand");
            }

            String fieldName = operand.getText();

            // Only the literal operand "guid" is accepted.
            if (fieldName.equals("guid")) {
                try {
                    ArrayList<FFModel> allObjs = new ArrayList<FFModel>(dataSet.values());
                    // An empty dataSet makes nextInt(0) throw; that, and a null dataSet, are
                    // caught below and rethrown as QueryException.
                    evaluated = allObjs.get(new Random().nextInt(allObjs.size())).getGuid();
                    NoServerLoggerWrapper.trace(RANDOM.class.getName(), "RANDOM evaluated to " + evaluated);
                    return evaluated;
                } catch (Throwable ex) {
                    NoServerLoggerWrapper.logStackTrace(ex);
                    throw new QueryException("Problem executing RANDOM on " + fieldName + "(" + fieldName+") from app data service: "+ex.toString());
                }
            } else {
                throw new QueryException("RANDOM node can only operate on the guid field");
            }

        }

    }

    /**
     * The declaration order matters: DATE_ROUND compares ordinals, from year at 0 to millisecond
     * at 6.
     */
    public static enum DatePart { year, month, day, hour, minute, second, millisecond }

    /**
     * Truncates a date to the start of the given date part in UTC and returns epoch milliseconds;
     * the first result is cached on the instance.
     */
    public static class DATE_ROUND extends ExpressionEvaluator {

        protected boolean evaluated = false;
        protected Long val = null;

        @Override
        public Long privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
            if (!evaluated) {
                if (t.getChildCount() != 2) {
                    throw new QueryException("DATE_ROUND operator must have 2 literal operands - a date ('now' keyword, single-quoted ISO8601 date, or another date function) and a date-part (year, month, day, hour, minute, second or millisecond)");
                }

                final Tree dateTree = t.getChild(0);
                final String dateText = dateTree.getText();

                final Date date = extractDateFromDateText(dataSet, obj, dateTree, dateText);

                final Tree datePartTree = t.getChild(1);
                if (datePartTree.getChildCount() > 0) {
                    throw new QueryException("DATE_ROUND operator must have 2 literal operands - a date ('now' keyword, single-quoted ISO8601 date, or another date function) and a date-part (year, month, day, hour, minute, second or millisecond)");
                }
                // valueOf is case-sensitive, so "Day" or any unknown part throws
                // IllegalArgumentException, not QueryException.
                final DatePart datePart = DatePart.valueOf(datePartTree.getText());

                final Calendar calendar = GregorianCalendar.getInstance();
                // Working in UTC means "day" rounds to UTC midnight whatever the server's zone.
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);

                // Each field smaller than the requested part is cleared, cascading down. For hour
                // (ordinal 3), milliseconds, seconds and minutes are cleared, so 10:47:12.500
                // becomes 10:00:00.000. For year, month is set to January and day to 1. For
                // millisecond nothing changes.
                final int datePartOrdinal = datePart.ordinal();
                if (datePartOrdinal <= DatePart.second.ordinal()) {
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                if (datePartOrdinal <= DatePart.minute.ordinal()) {
                    calendar.set(Calendar.SECOND, 0);
                }
                if (datePartOrdinal <= DatePart.hour.ordinal()) {
                    calendar.set(Calendar.MINUTE, 0);
                }
                if (datePartOrdinal <= DatePart.day.ordinal()) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                }
                if (datePartOrdinal <= DatePart.month.ordinal()) {
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                if (datePartOrdinal <= DatePart.year.ordinal()) {
                    calendar.set(Calendar.MONTH, 0);
                }

                final Date outputDate = calendar.getTime();
                val = outputDate.getTime();
                evaluated = true;
            }
            return val;
        }

    }

    /**
     * Shifts a date by a signed integer count of one date part in UTC and returns epoch
     * milliseconds; like DATE_ROUND it caches its first result on the instance.
     */
    public static class DATE_ADD extends ExpressionEvaluator {

        protected boolean evaluated = false;
        protected Long val = null;

        @Override
        public Long privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
            if (!evaluated) {
                if (t.getChildCount() != 3) {
                    throw new QueryException("DATE_ADD operator must have 3 literal operands - a date ('now' keyword, single-quoted ISO8601 date, or another date function), a date-part (year, month, day, hour, minute, second or millisecond), and a delta (integer)");
                }

                final Tree dateTree = t.getChild(0);
                final String dateText = dateTree.getText();

                final Date date = extractDateFromDateText(dataSet, obj, dateTree, dateText);

                final Tree datePartTree = t.getChild(1);
                if (datePartTree.getChildCount() > 0) {
                    throw new QueryException("DATE_ADD operator must have 3 literal operands - a date ('now' keyword, single-quoted ISO8601 date, or another date function), a date-part (year, month, day, hour, minute, second or millisecond), and a delta (integer)");
                }
                final DatePart datePart = DatePart.valueOf(datePartTree.getText());

                final Tree deltaTree = t.getChild(2);
                if (deltaTree.getChildCount() > 0) {
                    throw new QueryException("DATE_ADD operator must have 3 literal operands - a date ('now' keyword, single-quoted ISO8601 date, or another date function), a date-part (year, month, day, hour, minute, second or millisecond), and a delta (integer)");
                }
                // The delta must parse as an int; a negative value moves backwards, and text such
                // as "1.5" throws NumberFormatException.
                final int delta = Integer.parseInt(deltaTree.getText());

                final Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);

                // Calendar.add carries into larger fields, so adding 1 day to 31 December moves
                // into the next year, and adding 1 month to 31 January lands on the last day of
                // February.
                switch (datePart) {
                    case year:
                        calendar.add(Calendar.YEAR, delta);
                        break;
                    case month:
                        calendar.add(Calendar.MONTH, delta);
                        break;
                    case day:
                        calendar.add(Calendar.DAY_OF_YEAR, delta);
                        break;
                    case hour:
                        calendar.add(Calendar.HOUR, delta);
                        break;
                    case minute:
                        calendar.add(Calendar.MINUTE, delta);
                        break;
                    case second:
                        calendar.add(Calendar.SECOND, delta);
                        break;
                    case millisecond:
                        calendar.add(Calendar.MILLISECOND, delta);
                        break;
                    default:
                        throw new QueryException("Un-handled datePart " + datePart);
                }

                final Date outputDate = calendar.getTime();
                val = outputDate.getTime();
                evaluated = true;
            }
            return val;
        }

    }

    /**
     * Returns the distance between a location stored in a field of obj and a literal coordinate
     * list, as computed by FFGeoLocation.distance.
     */
    public static class DISTANCE extends ExpressionEvaluator {

        @Override
        public Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {

            if (t.getChildCount() != 2) {
                throw new QueryException("DISTANCE operator must have 2 operands");
            }

            final Tree lhs = t.getChild(0);
            final Tree rhs = t.getChild(1);

            // The first operand must be a leaf holding a field name; the second must have at least
            // two children, the coordinates.
            if (lhs.getChildCount() > 0) {
                throw new QueryException("DISTANCE operator: operand 1 must be a field name");
            }

            if (rhs.getChildCount() < 2) {
                throw new QueryException("DISTANCE operator: operand 2 must be a geolocation literal eg. [45.0, 1.0]");
            }

            // Either location may be null here: obj may be null, or the field may not hold a Map.
            final FFGeoLocation l1 = getGeoLocationFromObj(lhs.getText(), obj);
            final FFGeoLocation l2 = getGeoLocationFromTree(rhs);

            return FFGeoLocation.distance(l1, l2);
        }

        public static FFGeoLocation getGeoLocationFromTree(final Tree tree) {
            // Each child's text is parsed as a double, so [45.0, 1.0] becomes {45.0, 1.0};
            // non-numeric text throws NumberFormatException.
            final Double[] args = new Double[tree.getChildCount()];
            for (int i = 0; i < tree.getChildCount(); i++) {
                args[i] = Double.parseDouble(tree.getChild(i).getText());
            }
            return new FFGeoLocation(args);
        }

        public static FFGeoLocation getGeoLocationFromObj(final String fieldName, final FFModel obj) {

            if (obj == null) {
                return null;
            }

            // The field is read with getIvar directly, without the reference following used by the
            // IVAR evaluator.
            final Object val = obj.getIvar(fieldName);
            if (val instanceof Map) {
                return new FFGeoLocation((Map) val);
            } else {
                return null;
            }

        }

    }

    /**
     * Yields the value of a keyword, number or quoted literal. It is synchronized and caches the
     * first value, so "now" stays fixed at its first evaluation on the same instance.
     */
    public static class LITERAL extends ExpressionEvaluator {

        protected boolean evaluated = false;
        protected Object val = null;

        @Override
        public synchronized Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {
            // A separate flag is needed because null is a valid cached value, for the "null"
            // keyword.
            if (!evaluated) {
                val = getLiteral(t.getText());
                evaluated = true;
            }
            return val;
        }

    }

    /**
     * Marks the "null" keyword; it inherits LITERAL behaviour, so it evaluates to null.
     */
    public static class NULL extends LITERAL {

    }

    /**
     * Reads the named field from obj, following references, and yields null when obj is null.
     */
    public static class IVAR extends ExpressionEvaluator {

        @Override
        public Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {

            return getIvar(t.getText(), obj);

        }

    }

    public static class CONCAT extends ExpressionEvaluator {

        @Override
        public Object privateEval(final Map<String, FFModel> dataSet, final FFModel obj, final Tree t) throws QueryException {

            throw new QueryException("CONCAT function Not Implemented");

        }

    }

}
