/*
 * Parses FFRQL query strings with the ANTLR 3 lexer and parser and compares the tree's
 * toStringTree text, in which each operator comes first: for example, (guid ne '') becomes (ne
 * guid ''). The cases cover query shapes, functions, boolean and arithmetic grouping, between, and
 * leaf literals. There are also two failures: trailing input throws IllegalArgumentException, and
 * an evaluator lookup by node text the evaluators do not know throws QueryException.
 */
package com.zenlafen.noserver.ffql;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.Tree;
import org.junit.Test;

// The trees the evaluators and AppDataService.toIQuery read by node text (see FFRQL.g).
public class FFRQLParserTest {

    // as in AppDataService.getTree, after URL decoding
    private static String parse(String query) throws Exception {
        // orCondition is the start rule used; the reader stream feeds characters to the lexer, and
        // the parser reads its tokens through the buffered token stream.
        FFRQLParser parser = new FFRQLParser(new CommonTokenStream(new FFRQLLexer(new ANTLRReaderStream(new StringReader(query)))));
        return ((Tree) parser.orCondition().getTree()).toStringTree();
    }

    @Test
    public void queriesBuiltByTheCode() throws Exception {
        assertEquals("(ne guid '')", parse("(guid ne '')"));
        assertEquals("(and (eq idType 'apns') (eq idValue 'a/b'))", parse("(idType eq 'apns' and idValue eq 'a/b')"));
        // Redundant parentheses add no node, so single and doubled parentheses give the same tree.
        assertEquals("(eq a 1)", parse("((a eq 1))"));
    }

    @Test
    public void functionsFromTheErrorMessages() throws Exception {
        // A coordinate list becomes a node with text "[" and its numbers as children, and a
        // function call becomes a node named by the function.
        assertEquals("(lte (distance location ([ 45.0 -1.0)) 10)", parse("(distance(location, [45.0, -1.0]) lte 10)"));
        assertEquals("(gt createdAt (date_add now day -1))", parse("(createdAt gt date_add(now, day, -1))"));
        assertEquals("(gt createdAt (date_round (date_add today month 1) day))",
                     parse("(createdAt gt date_round(date_add(today, month, 1), day))"));
        assertEquals("(gt createdAt (date_add '2012-10-15T00:00:00Z' hour 2))",
                     parse("(createdAt gt date_add('2012-10-15T00:00:00Z', hour, 2))"));
        assertEquals("(eq guid (random guid))", parse("(guid eq random(guid))"));
    }

    @Test
    public void andOrNotNestBinary() throws Exception {
        // Operators of equal precedence group left to right, so the first and ends up as the inner
        // node.
        assertEquals("(and (and (eq a 1) (gt b 2)) (lt c 3))", parse("(a eq 1 and b gt 2 and c lt 3)"));
        // and binds tighter than or, so b eq 2 and c eq 3 forms one subtree.
        assertEquals("(or (eq a 1) (and (eq b 2) (eq c 3)))", parse("(a eq 1 or b eq 2 and c eq 3)"));
        assertEquals("(not (eq a 1))", parse("(not (a eq 1))"));
    }

    @Test
    public void betweenTakesAndOrAComma() throws Exception {
        assertEquals("(between age 10 20)", parse("(age between 10 and 20)"));
        // In the comma form the bounds are kept in the order written; 20 stays before 10.
        assertEquals("(between age 20 10)", parse("(age between 20, 10)"));
    }

    @Test
    public void mathAndBitwise() throws Exception {
        // * binds before + and -, and all arithmetic binds before the comparison.
        assertEquals("(gt (+ a 1) (- (* 2 b) 3))", parse("(a + 1 gt 2 * b - 3)"));
        assertEquals("(eq (minus (plus a 1) (mod (div (times 2 3) 4) 5)) 0)", parse("(a plus 1 minus 2 times 3 div 4 mod 5 eq 0)"));
        // Each earlier operator ends up nested deeper, so this chain groups left to right, and the
        // word forms below give the same shape.
        assertEquals("(eq (^ (| (& a 4) 1) 2) 4)", parse("(a & 4 | 1 ^ 2 eq 4)"));
        assertEquals("(eq (bwxor (bwior (bwand a 4) 1) 2) 4)", parse("(a bwand 4 bwior 1 bwxor 2 eq 4)"));
    }

    @Test
    public void leaves() throws Exception {
        // A dotted member path stays one leaf, NULL and true keep their text, and -1.5e3 is a
        // single signed literal.
        assertEquals("(or (or (eq x true) (eq ref.member NULL)) (lt z -1.5e3))", parse("(x eq true or ref.member eq NULL or z lt -1.5e3)"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void syntaxErrorThrows() throws Exception {
        parse("(a eq 1) junk");
    }

    @Test(expected = QueryException.class)
    public void nodeTextNoEvaluatorKnowsThrowsAQueryError() throws Exception {
        // Evaluators are looked up by node text, and the trees above use lower-case eq, so "EQ"
        // matches none.
        BooleanEvaluator.getEvaluatorForOperator("EQ");
    }
}
