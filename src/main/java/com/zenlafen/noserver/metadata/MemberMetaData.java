/*
 * Describes one member of an object type: its name, its MemberType, whether it is an array, and an
 * optional object type name, collection name, mime type, clob flag and encryption flag. The full
 * constructor rejects disallowed combinations before it stores any field, while the setters store
 * values with no checks. Static helpers convert strings to dates, numbers and booleans: dates pass
 * a regex gate and then a shared Jackson ISO-8601 formatter, and numbers must be consumed in full
 * by a US-locale NumberFormat. isStructurallyDifferentFrom compares only shape, whereas equals and
 * hashCode cover every field except clob, together with the superclass state.
 */
package com.zenlafen.noserver.metadata;

import com.zenlafen.noserver.ffql.QueryException;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.util.ISO8601DateFormat;
import org.codehaus.jackson.map.util.ISO8601Utils;

public class MemberMetaData extends AbstractMetadata
{
    public static enum MemberType
    {
        STRING,
        NUMERIC,
        DATE,
        BOOLEAN,
        BYTEARRAY,
        MAP,
        REFERENCE,
        GRABBAG,
        UNVALIDATED,
        OBJECT,
        GEOLOCATION
    }

    private String fieldName;
    private MemberType memberType;
    private boolean array;
    private String objectTypeName;
    private String collectionName;
    private String mimeType;
    /**
     * No constructor sets this; only setClob changes it, and it takes no part in equals, hashCode,
     * toString or the structural comparison.
     */
    private boolean clob = false;
    private boolean encrypted = false; // only valid for strings - encryption is not supported on arrays

    public MemberMetaData()
    {
    }

    /**
     * Accepts either yyyy-MM-dd followed by 'T' and anything, or exactly yyyy-MM-dd followed by
     * 'Z'. Anything else raises a QueryException before parsing, and any exception from the
     * formatter is wrapped in a QueryException too.
     */
    public static Date getDateFromISO8601String(String val) throws QueryException {
        //make sure we're parsing an iso8601 date string.
        //the matchers only care that there's a year, month and day..
        //the string can look like a pure iso string, or have extra text after the 'T'..
        boolean isoMatches = ISO_PATTERN.matcher(val).matches();
        if(!isoMatches)
        {
            //date-only strings in the legacy format get a zero time added
            boolean notIsoMatches = NOT_ISO_PATTERN.matcher(val).matches();
            if(!notIsoMatches){
                throw new QueryException("Date string " + val+"doesn't match ISO PATTERN");
            }else
            {
                // e.g. '2012-10-15Z' becomes '2012-10-15T00:00:00.000Z'; the NOT_ISO_PATTERN match
                // guarantees the trailing 'Z' is the only one in the string.
                val = val.replace("Z", "T00:00:00.000Z");
            }

        }
        try{
            // The regexes check only digit counts, not month or day ranges, so value checking
            // beyond that is left to the formatter.
            return jacksonDateFormatter.parse(val);
        }catch(Throwable t)
        {
            throw new QueryException("Failed to parse date from " + val, t);
        }
    }

    /**
     * Runs the full parse and returns false only when it throws QueryException, so it costs as
     * much as a real conversion.
     */
    public static boolean isISO8601String(String val) {
        try{
            getDateFromISO8601String(val);
        }catch(QueryException qe)
        {
            return false;
        }
        return true;
    }

    public static String getISO8601StringFromDate(Date date) {
        // The true argument asks ISO8601Utils to include milliseconds in the text.
        return ISO8601Utils.format(date, true);
    }

    /**
     * Attempts to change a String to a Number.  If the String is not a number, the method returns null
     * @param str String to try to convert to a numeric
     * @return The corresponding Number (a Long or a Double) or null if it's not a number
     */
    public static Number toNumber(String str)
    {
        // Null or empty input, and any string whose first character is not a digit, sign or '.',
        // return null without parsing. Leading spaces therefore give null here even though
        // parseNumber trims.
        if (str == null || str.length() == 0) return null;
        if (!Character.isDigit(str.charAt(0)) && !(str.charAt(0) == '-') && !(str.charAt(0) == '+') && !(str.charAt(0) == '.')) return null;

        // Normalises exponent markers to upper case: '1e+5' becomes '1E5' and '2e-3' becomes
        // '2E-3'. The order matters, because replacing plain 'e' first would leave '1E+5'
        // untouched.
        str = str.replace("e+", "E").replace("e-", "E-").replace("e", "E");

        try
        {
            // Every exception from parsing is turned into null, so callers get either a Number or
            // null.
            return parseNumber(str);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public static Number parseNumber(String str)
    {
        // Trimming happens before the length comparison below, so ' 42 ' is accepted as 42.
        str = str.trim();

        // The US locale fixes '.' as the decimal separator and ',' as the grouping separator, so
        // '1,234.5' parses to 1234.5 whatever the default locale is.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        ParsePosition pos = new ParsePosition(0);

        // The formatter returns a Long when the value fits one exactly and a Double otherwise,
        // e.g. '42' gives 42L and '4.5' gives 4.5. The whole-string check below turns a partial
        // parse such as '2012-10-15' (stopping at index 4 of 10) into null.
        Number num = formatter.parse(str, pos);

        //NumberFormat.parse is a bit lenient when looking for a number in the string
        // so it allows things like 2012-10-15 - the number will return but the parse position will stop at the '-'
        //this requires the whole string to match, like Integer.parseInt.
        return (str.length() == pos.getIndex() ? num : null);

    }

    /**
     * After trimming, this accepts 'true' or 'false' in any case and exactly '1' or '0'; anything
     * else, such as 'YES' or '2', gives null, as do null and empty input.
     */
    public static Boolean toBoolean(String str)
    {
        if (str == null || str.length() == 0) return null;
        str = str.trim();

        if ("true".equalsIgnoreCase(str))return true;
        if ("false".equalsIgnoreCase(str))return false;
        if ("1".equals(str))return true;
        if ("0".equals(str))return false;
        return null;
    }

    public static boolean isProbablyDate(Number num) {
        if(num == null) return false;
        // Any value whose long form exceeds 2,147,483,647 counts as a likely date, e.g.
        // 3,000,000,000 gives true and 100 gives false. A Double is truncated first, so
        // 2147483647.9 gives false.
        return num.longValue() > Integer.MAX_VALUE;
    }

    public MemberMetaData(MetadataType metadataType, String fieldName, boolean encrypted, MemberType memberType, boolean fieldIsArray, String objTypeName, String collectionName, String mimeType) throws IllegalArgumentException
    {
        super(metadataType);

        // Checks run in the order name, array kind, OBJECT type name, collection name, encryption.
        // The first failure throws before any field is assigned.
        if(!AbstractMetadata.isValidMetadataID(fieldName))
        {
            throw new IllegalArgumentException("OBJECTTYPE member names may only contain 'A-Z', 'a-z', '0-9', '@' or '_'  ... value supplied was [" + fieldName + "]");
        }

        if (fieldIsArray)
        {
            // Arrays of REFERENCE, BYTEARRAY and GRABBAG are refused; every other type falls
            // through the switch.
            switch (memberType)
            {
                case REFERENCE:
                case BYTEARRAY:
                case GRABBAG:
                    throw new IllegalArgumentException("MemberType may not be an array of reference, bytearray or grabbag");
            }
        }
        // Only a null object type name is rejected; any non-null name passes for OBJECT.
        if (memberType == MemberType.OBJECT && objTypeName == null)
        {
            throw new IllegalArgumentException("MemberType may not be OBJECT unless there is a valid object type - object type was [" + objTypeName + "]");
        }
        // A collection name is allowed only on REFERENCE and GRABBAG members; a null collection
        // name skips this check for every type.
        if (collectionName != null)
        {
            switch (memberType)
            {
                case REFERENCE:
                case GRABBAG:
                    break;
                default:
                    throw new IllegalArgumentException("Can only supply a collection name for REFERENCE and GRABBAG FieldTypes");
            }
        }
        
        //encryption only implemented for strings for now
        if (encrypted)
        {
        	// Encryption is allowed only on a single STRING: a STRING with fieldIsArray true and
        	// every other type both throw.
        	switch (memberType)
        	{
        		case STRING:
        			if (fieldIsArray)
        				throw new IllegalArgumentException("Encryption is only currently supported for STRING FieldTypes, not STRING[]");
        			break;
        			
        		default:
        			throw new IllegalArgumentException("Encryption is only currently supported for STRING FieldTypes");        			
        	}
        }

        this.encrypted = encrypted;
        this.fieldName = fieldName;
        this.memberType = memberType;
        this.array = fieldIsArray;
        this.objectTypeName = objTypeName;
        this.collectionName = collectionName;
        this.mimeType = mimeType;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public MemberType getMemberType()
    {
        return memberType;
    }

    public boolean isArray()
    {
        return array;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public void setMemberType(MemberType memberType)
    {
        this.memberType = memberType;
    }

    public void setArray(boolean fieldIsArray)
    {
        this.array = fieldIsArray;
    }

    public String getObjectTypeName()
    {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName)
    {
        this.objectTypeName = objectTypeName;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    public void setCollectionName(String collectionName)
    {
        this.collectionName = collectionName;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public boolean isEncrypted()
    {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
    }
    
    public boolean isClob()
    {
        return clob;
    }

    public void setClob(boolean clob)
    {
        this.clob = clob;
    }

    public String toDisplayableName()
    {
        StringBuilder sb = new StringBuilder();
        // Builds names such as 'OBJECT(Address)[]' for an array of objects or 'STRING(encrypted)'
        // for an encrypted string.
        sb.append(this.memberType.toString());
        if (memberType == MemberType.OBJECT)
            sb.append('(').append(objectTypeName).append(')');
        if (array)
            sb.append("[]");
        if (encrypted)
            sb.append("(encrypted)");
        return sb.toString();
    }

    /**
     * Compares type, array flag, encryption flag and object type name only; field name, collection
     * name, mime type and clob are ignored, so a rename alone is not a structural difference.
     */
    public boolean isStructurallyDifferentFrom(MemberMetaData that)
    {
        // two members are structurally different if they have different structural characteristics
        if (this.getMemberType() != that.getMemberType())
            return true;
        if (this.isArray() != that.isArray())
            return true;
        if (this.isEncrypted() != that.isEncrypted())
            return true;

        // same test for object type names
        if (this.objectTypeName == null && that.objectTypeName != null)
            return true;
        if (that.objectTypeName == null && this.objectTypeName != null)
            return true;
        // The two one-sided null cases are handled above, so a non-null name here means both are
        // non-null, and two null names count as the same.
        if (this.objectTypeName != null && !this.objectTypeName.equals(that.objectTypeName))
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        return "MemberMetaData{" +
                "fieldName='" + fieldName + '\'' +
                ", metadataType=" + getMetadataType().name() +
                ", memberType=" + memberType +
                ", array=" + array +
                ", objectTypeName='" + objectTypeName + '\'' +
                ", collectionName='" + collectionName + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", encrypted='" + encrypted + '\'' +
                '}';
    }

    /**
     * Matches a whole string of a date followed by 'Z', e.g. '2012-10-15Z', since matches()
     * requires the entire input to fit.
     */
    public static final Pattern NOT_ISO_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})Z");
    /**
     * Only the date part and the 'T' are constrained; anything may follow the 'T'.
     */
    public static final Pattern ISO_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T.*");
    /**
     * One formatter instance is shared by every call to getDateFromISO8601String.
     */
    private static ISO8601DateFormat jacksonDateFormatter = new ISO8601DateFormat();

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality must hold as well; clob is not compared, in step with hashCode.
        if (!super.equals(o)) return false;

        MemberMetaData that = (MemberMetaData) o;

        if (array != that.array) return false;
        if (encrypted != that.encrypted) return false;
        if (collectionName != null ? !collectionName.equals(that.collectionName) : that.collectionName != null)
            return false;
        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null)
            return false;
        if (memberType != that.memberType) return false;
        if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null)
            return false;
        if (objectTypeName != null ? !objectTypeName.equals(that.objectTypeName) : that.objectTypeName != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Starts from the superclass hash and mixes in the same fields equals compares, leaving
        // clob out of both.
        int result = super.hashCode();
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        result = 31 * result + (memberType != null ? memberType.hashCode() : 0);
        result = 31 * result + (array ? 1 : 0);
        result = 31 * result + (objectTypeName != null ? objectTypeName.hashCode() : 0);
        result = 31 * result + (collectionName != null ? collectionName.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (encrypted ? 1 : 0);
        return result;
    }
}
