/*
 * Filters a map of keyed FFModel records by the boolean nodes of a parsed query tree, returning
 * the entries that satisfy each node. A static factory turns an operator token into a new
 * evaluator instance. OR, AND and NOT pass each child node back through that factory and merge the
 * child results by key with union, intersection and complement. Comparison and BETWEEN nodes build
 * expression evaluators for their operand subtrees and run them once per record. A shared static
 * map counts how often each known operator is requested from the factory.
 */
package com.zenlafen.noserver.ffql;

import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.models.FFModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

/**
 * Each subclass gets a record map and the tree node whose text picked it. It returns a new map
 * that holds the passing entries and leaves the input map unchanged.
 */
public abstract class BooleanEvaluator {

  //
  // Class name and per-operator usage counters
  //

  private static final String CLASS_NAME = BooleanEvaluator.class.getName();
  /**
   * Counters are seeded with every operator the factory accepts. The factory only increments keys
   * that already exist, so this set of keys never grows.
   */
  public static HashMap<String, Long> counters = new HashMap<String,Long>();
  static {
    counters.put("or", 0L);
    counters.put("and", 0L);
    counters.put("not", 0L);
    counters.put("eq", 0L);
    counters.put("ne", 0L);
    counters.put("lte", 0L);
    counters.put("lt", 0L);
    counters.put("gte", 0L);
    counters.put("gt", 0L);
    counters.put("matches", 0L);
    counters.put("contains", 0L);
    counters.put("contains_all", 0L);
    counters.put("contains_any", 0L);
    counters.put("starts_with", 0L);
    counters.put("between", 0L);
  }

  //
  // Factory for resolving the correct evaluator
  //

  public static BooleanEvaluator getEvaluatorForOperator(final String operator) throws QueryException {

    // computeIfPresent skips tokens that were not seeded. An unknown operator, which then throws
    // below, is therefore never counted and never added as a key.
    counters.computeIfPresent(operator, (op, count) -> count +1);

    // Matching is exact and case-sensitive, so "OR" or "And" falls through to the QueryException
    // at the end. A null operator fails here with a NullPointerException.
    if (operator.equals("or")) {
      return new OR();

    } else if (operator.equals("and")) {
      return new AND();

    } else if (operator.equals("not")) {
      return new NOT();

    } else if (operator.equals("eq")) {
      // All eleven comparison tokens share one class and differ only in the enum value stored in
      // the new instance.
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.EQ);

    } else if (operator.equals("ne")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.NE);

    } else if (operator.equals("lte")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.LTE);

    } else if (operator.equals("lt")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.LT);

    } else if (operator.equals("gte")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.GTE);

    } else if (operator.equals("gt")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.GT);

    } else if (operator.equals("matches")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.MATCHES);

    } else if (operator.equals("contains")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.CONTAINS);

    } else if (operator.equals("contains_any")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.CONTAINS_ANY);

    } else if (operator.equals("contains_all")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.CONTAINS_ALL);

    } else if (operator.equals("starts_with")) {
      return new COMPARE_TWO_VALUES(COMPARE_TWO_OPERATOR.STARTS_WITH);

    } else if (operator.equals("between")) {
      return new BETWEEN();

    } else {
      throw new QueryException("No BooleanEvaluator found for "+operator);
    }
  }

  //
  // Set operations
  //

  protected static Map<String,FFModel> union(final Map<String,FFModel> set1, final Map<String,FFModel> set2) {
    final Map<String,FFModel> result = new HashMap<String,FFModel>();
    result.putAll(set1);
    result.putAll(set2);
    return result;
  }

  /**
   * Kept values always come from set1, and set2 is only checked for keys.
   */
  protected static Map<String,FFModel> intersection(final Map<String,FFModel> set1, final Map<String,FFModel> set2) {
    final Map<String,FFModel> result = new HashMap<String,FFModel>();
    for (Map.Entry<String,FFModel> entry : set1.entrySet()) {
      if (set2.containsKey(entry.getKey())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * Removal is by key only. A key in setToRemove that set1 lacks has no effect.
   */
  protected static Map<String,FFModel> complement(final Map<String,FFModel> set1, final Map<String,FFModel> setToRemove) {
    final Map<String,FFModel> result = new HashMap<String,FFModel>();
    result.putAll(set1);

    for (final String key : setToRemove.keySet()) {
      result.remove(key);
    }
    return result;
  }

  //
  // Methods to be implemented by concrete implementations
  //

  public abstract Map<String,FFModel> filter(final Map<String,FFModel> dataSet, final Tree t) throws QueryException;

  //
  // OR
  //

  private static class OR extends BooleanEvaluator {
    @Override
    public Map<String,FFModel> filter(final Map<String,FFModel> dataSet, final Tree t) throws QueryException {
      // Each child must itself be a boolean node, because its text is sent back through the
      // operator factory.
      if (t.getChildCount() != 2) {
        throw new QueryException("OR node must have exactly 2 children");
      }

      final Tree t1 = t.getChild(0);
      final Tree t2 = t.getChild(1);
      final BooleanEvaluator op1 = BooleanEvaluator.getEvaluatorForOperator(t1.getText());
      final BooleanEvaluator op2 = BooleanEvaluator.getEvaluatorForOperator(t2.getText());
      // Both children are filtered against the full incoming map, independently of each other.
      final Map<String,FFModel> set1 = op1.filter(dataSet,t1);
      final Map<String,FFModel> set2 = op2.filter(dataSet,t2);

      return union(set1, set2);
    }
  }

  //
  // AND
  //

  private static class AND extends BooleanEvaluator {
    @Override
    public Map<String,FFModel> filter(final Map<String,FFModel> dataSet, final Tree t) throws QueryException {
      if (t.getChildCount() != 2) {
        throw new QueryException("AND node must have exactly 2 children");
      }

      final Tree t1 = t.getChild(0);
      final Tree t2 = t.getChild(1);
      final BooleanEvaluator op1 = BooleanEvaluator.getEvaluatorForOperator(t1.getText());
      final BooleanEvaluator op2 = BooleanEvaluator.getEvaluatorForOperator(t2.getText());
      final Map<String,FFModel> set1 = op1.filter(dataSet, t1);
      // The second child only sees the records that passed the first child. Any expression that
      // reads the whole data set during this step gets set1, not the original map. Because set2's
      // keys are a subset of set1's keys, the intersection just returns set1's values for set2's
      // keys.
      final Map<String,FFModel> set2 = op2.filter(set1, t2);

      return intersection(set1, set2);
    }
  }

  //
  // NOT
  //

  private static class NOT extends BooleanEvaluator {
    @Override
    public Map<String,FFModel> filter(final Map<String,FFModel> dataSet, final Tree t) throws QueryException {
      if (t.getChildCount() != 1) {
        throw new QueryException("NOT node must have exactly 1 children");
      }

      final Tree t1 = t.getChild(0);
      final BooleanEvaluator op1 = BooleanEvaluator.getEvaluatorForOperator(t1.getText());

      final Map<String,FFModel> filter = op1.filter(dataSet,t1);

      // The complement is taken against the map this node received. Under an AND's second child,
      // that map is the first child's result, not the full data set.
      return complement(dataSet, filter);
    }
  }

  //
  // Types of comparison
  //

  private static enum COMPARE_TWO_OPERATOR {
    EQ,
    NE,
    LTE,
    LT,
    GTE,
    GT,
    MATCHES,
    CONTAINS,
    CONTAINS_ALL,
    CONTAINS_ANY,
    STARTS_WITH,
  }

  //
  // Comparisons (eq, ne, lte, lt, gte, gt, matches, contains, contains_all, contains_any, starts_with)
  //

  private static class COMPARE_TWO_VALUES extends BooleanEvaluator {
    /**
     * The operator is fixed at construction and decides both the helper used to build the results
     * and the pass test applied to them.
     */
    private COMPARE_TWO_OPERATOR op;

    private COMPARE_TWO_VALUES(final COMPARE_TWO_OPERATOR op) {
      this.op = op;
    }

    @Override
    public Map<String,FFModel> filter(final Map<String,FFModel> dataSet, final Tree t) throws QueryException {
      if (t.getChildCount() != 2) {
        throw new QueryException("Comparison node " + this.op + " must have exactly 2 children");
      }

      final Tree t1 = t.getChild(0);
      final Tree t2 = t.getChild(1);
      // The evaluators are chosen once from the operand node text and then reused for every
      // record.
      final ExpressionEvaluator ex1 = ExpressionEvaluator.getEvaluatorForExpression(t1.getText());
      final ExpressionEvaluator ex2 = ExpressionEvaluator.getEvaluatorForExpression(t2.getText());
      final Map<String,FFModel> result = new HashMap<String,FFModel>();
      for (Map.Entry<String, FFModel> entry : dataSet.entrySet()) {
        // Each operand is evaluated with the whole map and the current record, so an expression
        // may depend on other records as well.
        final Object val1 = ex1.evaluate(dataSet,entry.getValue(),t1);
        final Object val2 = ex2.evaluate(dataSet,entry.getValue(),t2);

        // Only a List on the right-hand side is rejected. The error is an
        // IllegalArgumentException, so it is not caught by code that only handles QueryException.
        if (val2 instanceof List) {
          throw new IllegalArgumentException("Cannot compare to a list");
        } //endif

        final Collection objs1;
        // A scalar left value, including null, is wrapped in a one-element list so every helper
        // can return one result per element.
        if (val1 instanceof Collection) {
          objs1 = (Collection)val1;
        } else {
          objs1 = new ArrayList<Object>();
          objs1.add(val1);
        } //endif

        final int[] allCompareResults;

        if (this.op == COMPARE_TWO_OPERATOR.MATCHES) {
          allCompareResults = compareRegex(objs1, val2);
        } else if (this.op == COMPARE_TWO_OPERATOR.CONTAINS || this.op == COMPARE_TWO_OPERATOR.CONTAINS_ANY) {
          allCompareResults = BooleanEvaluator.containsAny(objs1, val2);
        } else if (this.op == COMPARE_TWO_OPERATOR.CONTAINS_ALL) {
          // CONTAINS_ALL ignores objs1 and wraps val1 whole. A collection is then matched through
          // its toString. For example, a list printed as "[red, blue]" splits into the terms "",
          // "red" and "blue", so a search for "blue red" passes.
          allCompareResults = BooleanEvaluator.containsAll(Collections.singletonList(val1), val2);
        } else if (this.op == COMPARE_TWO_OPERATOR.STARTS_WITH) {
          allCompareResults = BooleanEvaluator.compareStartsWith(objs1, val2);
        } else {
          // EQ, NE, LTE, LT, GTE and GT all use the ordering from compareSingleObject. Only the
          // pass test in the switch below differs between them.
          allCompareResults = BooleanEvaluator.compare(objs1, val2);
        } //endif

        if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(COMPARE_TWO_VALUES.class.getName(), " Value 1 evaluated to [" + val1 + "]");
        if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(COMPARE_TWO_VALUES.class.getName(), " Value 2 evaluated to [" + val2 + "]");
        if (NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(COMPARE_TWO_VALUES.class.getName(), "CompareResult is " + Arrays.toString(allCompareResults));

        // The loop stops at the first element that passes, so a collection passes if any element
        // passes. This holds for NE too: for the list [1, 2], ne 1 passes on the element 2. An
        // empty collection leaves passed false and drops the record.
        boolean passed = false;
        for (int compareResult : allCompareResults) {
          switch (this.op) {
          case EQ:      passed = (compareResult == 0);  break;
          case NE:      passed = (compareResult != 0);  break;
          case LTE:     passed = (compareResult <= 0);  break;
          case LT:      passed = (compareResult <  0);  break;
          case GTE:     passed = (compareResult >= 0);  break;
          case GT:      passed = (compareResult >  0);  break;
          // The regex and prefix helpers return 0 for a hit. The contains helpers return 1 for a
          // hit.
          case MATCHES: passed = (compareResult == 0);  break;
          case CONTAINS: passed = (compareResult == 1); break;
          case CONTAINS_ANY: passed = (compareResult == 1); break;
          case CONTAINS_ALL: passed = (compareResult == 1); break;
          case STARTS_WITH: passed = (compareResult == 0); break;

          // Every current enum value has a case, so this branch is reached only if an enum value
          // is added without one.
          default:
            final String message = "Un-handled op type "+this.op;
            NoServerLoggerWrapper.error(CLASS_NAME, message);
            throw new QueryException(message);
          } //endswitch

          if (passed) {
            break;
          } //endif
        } //endfor

        if (passed) {
          result.put(entry.getKey(), entry.getValue());
        }
      }
      return result;
    }
  }

  //
  // BETWEEN t1, t2, t3
  //

  private static class BETWEEN extends BooleanEvaluator {
    @Override
    public Map<String,FFModel> filter(final Map<String,FFModel> dataSet, final Tree t) throws QueryException {
      if (t.getChildCount() != 3) {
        throw new QueryException("BETWEEN Comparison node must have exactly 3 children");
      }

      // The children are, in order, the tested value, one bound and the other bound.
      final ExpressionEvaluator valEx = ExpressionEvaluator.getEvaluatorForExpression(t.getChild(0).getText());
      final ExpressionEvaluator bounds1Ex = ExpressionEvaluator.getEvaluatorForExpression(t.getChild(1).getText());
      final ExpressionEvaluator bounds2Ex = ExpressionEvaluator.getEvaluatorForExpression(t.getChild(2).getText());
      final Map<String,FFModel> result = new HashMap<String, FFModel>();

      for (Map.Entry<String, FFModel> entry : dataSet.entrySet()) {
        final Object objOrCollection = valEx.evaluate(dataSet, entry.getValue(), t.getChild(0));
        final Object bounds1         = bounds1Ex.evaluate(dataSet, entry.getValue(), t.getChild(1));
        final Object bounds2         = bounds2Ex.evaluate(dataSet, entry.getValue(), t.getChild(2));
        // Bounds are checked for List after all three expressions have run for this record.
        if (bounds1 instanceof List || bounds2 instanceof List) {
          throw new IllegalArgumentException("Cannot compare to a list");
        } //endif

        final Collection objs;
        // As in the comparisons, a scalar is wrapped so a collection value passes if any element
        // lies within the bounds.
        if (objOrCollection instanceof Collection) {
          objs = (Collection)objOrCollection;
        } else {
          objs = new ArrayList<Object>();
          objs.add(objOrCollection);
        } //endif

        boolean passed = false;

        // Loop over the evaluated values and check each against the bounds,
        // whichever order the bounds were given in.
        final int compareBounds = BooleanEvaluator.compareSingleObject(bounds1, bounds2);
        for (final Object obj : objs) {
          // Both ends are inclusive, and the bounds are ordered per record. With bounds 10 and 5,
          // compareBounds is positive, so the else branch tests obj >= 5 and obj <= 10: 7 passes,
          // and 5 and 10 pass too.
          if (compareBounds <= 0) {
            passed = (BooleanEvaluator.compareSingleObject(obj, bounds1) >= 0 && BooleanEvaluator.compareSingleObject(obj, bounds2) <= 0);
          } else {
            passed = (BooleanEvaluator.compareSingleObject(obj, bounds2) >= 0 && BooleanEvaluator.compareSingleObject(obj, bounds1) <= 0); 
          }
          
          if (passed) {
            break;
          }
        }

        if ( passed) {
          result.put(entry.getKey(), 
                     entry.getValue());
        }
      }

      return result;
    }
  }

  //
  // Helper methods for comparison operators
  //

  @SuppressWarnings("unchecked")
  public static int[] compare(final Collection objs1, final Object val2) throws QueryException {
    // Results line up with the collection's iteration order, one int per element. An empty
    // collection gives an empty array.
    final int[] retVal = new int[objs1.size()];
    int i = 0;
    for(Object val1 : objs1) {
      retVal[i] = compareSingleObject(val1,val2);
      i++;
    }
    return retVal;
  }

  @SuppressWarnings("unchecked")
  public static int[] containsAll(final Collection objs, final Object valueToFind) throws QueryException {
    final int[] retVal = new int[objs.size()];

    // Both sides are lower-cased and split on runs of characters that are not ASCII letters or
    // digits, so matching is by whole word and ignores case. Letters outside ASCII act as
    // separators.
    final String stringValueToFind = valueToFind.toString().toLowerCase();
    final List<String> termsToFind = Arrays.asList(stringValueToFind.split("\\P{Alnum}+"));

    int i = 0;
    for(Object val : objs) {
      // Every search term must appear among the value's terms. For example, "Red Car" against "the
      // red car!" finds both "red" and "car" and yields 1, while "red bus" yields 0.
      boolean matchedAll = true;
      if (val != null) {
        // A value with leading punctuation splits into a leading empty term. That term can only
        // match an empty search term.
        final List<String> termsToCheckAgainst = Arrays.asList(val.toString().toLowerCase().split("\\P{Alnum}+"));
        boolean matchedThisTerm = false;
        for (String termToFind : termsToFind) {
          // check for this term in termsToCheckAgainst
          matchedThisTerm = false;
          for (String termToCheck : termsToCheckAgainst) {
            if (termToCheck.equals(termToFind)) {
              matchedThisTerm = true;
              break; // out of inner for loop: we found a match for this one term
            }
          } // end inner for loop
          if (!matchedThisTerm) {
            // If we're here, NONE of the terms in termsToCheckAgainst matched termToFind
            // Therefore, we know that this query failed.  Break out of the "for each term to find" loop.
            matchedAll = false;
            break;
          }
        } // end for loop
      } else {
        // val being checked against was null!  Can't contain anything.
        matchedAll = false;
      }
      retVal[i] = (matchedAll ? 1 : 0);
      i++;
    }
    return retVal;
  }

  @SuppressWarnings("unchecked")
  public static int[] containsAny(final Collection objs, final Object valueToFind) throws QueryException {
    final int[] retVal = new int[objs.size()];

    // Tokenising is the same as in containsAll, but a single shared term is enough to give a 1.
    final String stringValueToFind = valueToFind.toString().toLowerCase();
    final List<String> termsToFind = Arrays.asList(stringValueToFind.split("\\P{Alnum}+"));

    int i = 0;
    for(Object val : objs) {
      boolean found = false;
      if (val != null) {
        final List<String> termsToCheckAgainst = Arrays.asList(val.toString().toLowerCase().split("\\P{Alnum}+"));

        // found is reassigned on every inner comparison, so it stays true only when the inner loop
        // breaks on a match. It is false after a full pass with no match.
        for (String termToCheck:termsToCheckAgainst) {
          for (String termToFind:termsToFind) {
            found = termToCheck.equals(termToFind);
            if (found) {
              break; // out of for each term to find.
            }
          }
          if (found) {
            break; // foreach termToCheck -- no point continuing
          }
        }
      }

      retVal[i] = (found ? 1 : 0);

      i++;
    }
    return retVal;
  }

  public static int compareSingleObject(Object val1, Object val2) throws QueryException {
    // Null sorts before any non-null value, and two nulls count as equal.
    if (val1 == null) {
      if (val2 == null) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if (val2 == null) {
        return 1;
      } else {
        // Neither are null
        // But one of them may be a number compared with a string.
        // In such a case, convert the number to a string
        if ((val1 instanceof Number && val2 instanceof String) ||
            (val1 instanceof String && val2 instanceof Number)) {
          if (val1 instanceof Number) {
            val1 = val1.toString();
          } // endif
          if (val2 instanceof Number) {
            val2 = val2.toString();
          } // endif
        } // endif
        // After that conversion, this branch runs when both values are numbers or when a number is
        // paired with a type other than String. Both sides are parsed as Double, so 3 and 3L
        // compare as equal. A number against a Boolean fails to parse and raises a QueryException.
        if ((val1 instanceof Number) || (val2 instanceof Number)) {
          Double num1;
          Double num2;

          try {
            num1 = Double.valueOf(val1.toString());
            num2 = Double.valueOf(val2.toString());
          } catch (NumberFormatException e) {
            NoServerLoggerWrapper.logStackTrace(e);
            throw new QueryException("Failed to compare " + val1 + " with " + val2 + ": " + e.toString());
          }
          return num1.compareTo(num2);
        } else if (val1 instanceof String || val2 instanceof String) {
          return val1.toString().compareTo(val2.toString());
        } else if (val1 instanceof Boolean || val2 instanceof Boolean) {
          // Booleans compare as lower-cased text, so true sorts after false.
          return val1.toString().toLowerCase().compareTo(val2.toString().toLowerCase());
        } else {
          // Any other pair of non-null types with no String, Number or Boolean, such as two dates,
          // is rejected.
          throw new QueryException("Don't know how to compare " + val1.getClass() + ":" + val1.toString() + " with " + val2.getClass() + ":" + val2.toString());
        }
      } // endif (val2 == null)
    } // endif (val1 == null)
  }

  @SuppressWarnings("unchecked")
  public static int[] compareRegex(final Collection objs1, final Object val2) throws QueryException {
    // Each element is tested on its own against the same pattern value.
    final int[] retVal = new int[objs1.size()];

    int i = 0;
    for(Object val1 : objs1) {
      retVal[i] = compareRegexSingleObject(val1, val2);
      i++;
    }
    return retVal;
  }

  private static int compareRegexSingleObject(final Object val1, final Object val2) throws QueryException {
    // The null rules mirror compareSingleObject. A null value against a non-null pattern gives -1,
    // which fails MATCHES.
    if (val1 == null) {
      if (val2 == null) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if (val2 == null) {
        return 1;
      } else {
        // String.matches needs the whole text to match, so the pattern "ab" fails on "abc" while
        // "ab.*" passes. The pattern is compiled again on every call, and an invalid pattern
        // throws PatternSyntaxException.
        if (val1.toString().matches(val2.toString())) {
          return 0;
        } else {
          return 1;
        } // end if
      } // endif (val2 == null)
    } // endif (val1 == null)
  }

  @SuppressWarnings("unchecked")
  public static int[] compareStartsWith(final Collection objs1, final Object val2) throws QueryException {
    // One result per element, with 0 meaning that element starts with the prefix.
    final int[] retVal = new int[objs1.size()];

    int i = 0;
    for(Object val1 : objs1) {
      retVal[i] = compareStartsWithSingleObject(val1, val2);
      i++;
    }
    return retVal;
  }

  private static int compareStartsWithSingleObject(final Object val1, final Object val2) throws QueryException {
    if (val1 == null) {
      if (val2 == null) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if (val2 == null) {
        return 1;
      } else {
        // The test is case-sensitive and uses toString on both sides. For example, 12345 against
        // "12" gives 0 because "12345" starts with "12", while "Abc" against "a" gives 1.
        if (val1.toString().startsWith(val2.toString())) {
          return 0;
        } else {
          return 1;
        } // end if
      } // endif (val2 == null)
    } // endif (val1 == null)
  }

}
