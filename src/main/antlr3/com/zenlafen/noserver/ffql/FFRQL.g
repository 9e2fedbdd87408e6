// FFQL (FFRQL) query grammar. Its consumers, AppDataService.getTree/toIQuery/toIPredicate,
// BooleanEvaluator and ExpressionEvaluator, read the tree by node text only.
//   conditions:  (or c c) (and c c) (not c) (eq e e) ... (between v lo hi)
//   expressions: (plus e e) (+ e e) ... (bwand e e) (& e e) ... (random guid)
//                (distance field ([ lat lon)) (date_add date part delta) (date_round date part)
//   leaves:      names, 'quoted strings' (quotes kept), numbers (optional leading '-')
// Parentheses make no nodes. Any syntax error throws, so that getTree answers 400.
grammar FFRQL;

options {
    output = AST;
    ASTLabelType = CommonTree;
}

tokens {
    OR           = 'or';
    AND          = 'and';
    NOT          = 'not';
    EQ           = 'eq';
    NE           = 'ne';
    LT           = 'lt';
    LTE          = 'lte';
    GT           = 'gt';
    GTE          = 'gte';
    MATCHES      = 'matches';
    CONTAINS     = 'contains';
    CONTAINS_ANY = 'contains_any';
    CONTAINS_ALL = 'contains_all';
    STARTS_WITH  = 'starts_with';
    BETWEEN      = 'between';
    PLUS         = 'plus';
    MINUS        = 'minus';
    TIMES        = 'times';
    DIV          = 'div';
    MOD          = 'mod';
    BWAND        = 'bwand';
    BWIOR        = 'bwior';
    BWXOR        = 'bwxor';
    RANDOM       = 'random';
    DISTANCE     = 'distance';
    DATE_ADD     = 'date_add';
    DATE_ROUND   = 'date_round';
    LPAREN       = '(';
    RPAREN       = ')';
    LBRACKET     = '[';
    RBRACKET     = ']';
    COMMA        = ',';
}

@header {
package com.zenlafen.noserver.ffql;
}

@lexer::header {
package com.zenlafen.noserver.ffql;
}

@members {
    // no error recovery: a bad query must fail as a whole
    @Override
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }
}

@lexer::members {
    // no error recovery: a bad query must fail as a whole
    @Override
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }
}

// ---- conditions ----

orCondition
    : disjunction EOF!
    ;

disjunction
    : conjunction (OR^ conjunction)*
    ;

conjunction
    : negation (AND^ negation)*
    ;

negation
    : NOT^ negation
    | LPAREN! disjunction RPAREN!
    | comparison
    ;

comparison
    : expression (comparator^ expression | BETWEEN^ expression (AND! | COMMA!) expression)
    ;

comparator
    : EQ | NE | LT | LTE | GT | GTE | MATCHES | CONTAINS | CONTAINS_ANY | CONTAINS_ALL | STARTS_WITH
    ;

// ---- expressions ----

expression
    : additive (('&' | '|' | '^' | BWAND | BWIOR | BWXOR)^ additive)*
    ;

additive
    : multiplicative (('+' | '-' | PLUS | MINUS)^ multiplicative)*
    ;

multiplicative
    : atom (('*' | '/' | '%' | TIMES | DIV | MOD)^ atom)*
    ;

atom
    : IDENT
    | STRING
    | NUMBER
    | RANDOM^ LPAREN! IDENT RPAREN!
    | DISTANCE^ LPAREN! IDENT COMMA! geoLocation RPAREN!
    | dateFunction
    ;

geoLocation
    : LBRACKET^ NUMBER (COMMA! NUMBER)+ RBRACKET!
    ;

dateFunction
    : DATE_ADD^ LPAREN! date COMMA! IDENT COMMA! NUMBER RPAREN!
    | DATE_ROUND^ LPAREN! date COMMA! IDENT RPAREN!
    ;

// now, today, tomorrow, yesterday, a quoted ISO-8601 date or another date function
date
    : IDENT
    | STRING
    | dateFunction
    ;

// ---- tokens ----

// a (qualified) member name or a keyword such as now, null, true; the same pattern as
// AbstractMetadata.isValidQualifiedMemberName, without a leading '.'
IDENT
    : ('a'..'z' | 'A'..'Z' | '_' | '@') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '@' | '.' | '-')*
    ;

// the quotes stay in the text: ExpressionEvaluator.getLiteral strips them
STRING
    : '\'' (~'\'')* '\''
    ;

// '-' binds to the number, so binary minus needs a blank after it (1 - 2)
NUMBER
    : '-'? DIGIT+ ('.' DIGIT+)? (('e' | 'E') ('+' | '-')? DIGIT+)?
    ;

fragment DIGIT
    : '0'..'9'
    ;

WS
    : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
    ;
