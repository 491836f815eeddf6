package com.hp.mwlabs.j2ee.containers.servlet.jsp;

/**
 * The <code>JspSource</code> is a container for the
 * contents (potential JSP source) of a file that also defines
 * the properties necessary to parse this content.
 */
public class JspSource
{
    /** The java.lang.Class name */
    public static final String CLASS = JspSource.class.getName();


    /** JSP comment element open syntax */
    public static final String SYNTAX_COMMENT_OPEN = "<%--";

    /** JSP comment element close syntax */
    public static final String SYNTAX_COMMENT_CLOSE = "--%>";


    /** JSP element open syntax */
    public static final String SYNTAX_ELEMENT_OPEN = "<%";

    /** JSP element close syntax */
    public static final String SYNTAX_ELEMENT_CLOSE = "%>";


    /** JSP directive syntax */
    public static final char SYNTAX_DIRECTIVE = '@';

    /** JSP directive syntax for the body page directive name */
    public static final String SYNTAX_DIRECTIVE_PAGE = "page";

    /** JSP directive syntax for the body file include directive name */
    public static final String SYNTAX_DIRECTIVE_INCLUDE = "include";

    /** JSP directive syntax for the body tag lib directive name */
    public static final String SYNTAX_DIRECTIVE_TAGLIB = "taglib";

    /** JSP declaration syntax */
    public static final char SYNTAX_DECLARATION = '!';

    /** JSP expression syntax */
    public static final char SYNTAX_EXPRESSION = '=';


    /** JSP source (body) text content */
    private String  m_content;

    /** JSP source (body) text content length */
    private int     m_length;

    /** Parse index offset in JSP source content */
    private int     m_index;

    /** Mark offset in JSP source content */
    private int     m_offset;


    /**
     * Constructs the <code>JspSource</code> and initializes it.
     * The parse index and mark offset are initialized.
     */
    public JspSource(String content)
    {
        m_content = content;
        // A null content fails here with a NullPointerException. The length is cached once and the
        // content never changes afterwards, so every bound check relies on this value.
        m_length  = m_content.length();
        m_index   = 0;
        m_offset  = 0;
    }


    /**
     * Returns the content of the JSP source.
     */
    public String getContent()
    {
        return m_content;
    }


    /**
     * Returns the length of the JSP source.
     */
    public int getLength()
    {
        return m_length;
    }


    /**
     * Sets the relative index offset to the JSP source content.
     */
    public void setIndex(int index)
    {
        // No clamping, unlike adjustIndex. Reads at an out-of-range index see the char 0 rather
        // than throwing.
        m_index = index;
    }


    /**
     * Returns the relative index offset to the JSP source content.
     */
    public int getIndex()
    {
        return m_index;
    }


    /**
     * Sets a relative delta adjustment to the index offset to the JSP source content.
     */
    public void adjustIndex(int delta)
    {
        m_index += delta;

        // Clamped to [0, length]. With length 10 and index 8, adjustIndex(5) leaves the index at
        // 10, and adjustIndex(-20) leaves it at 0.
        if (m_index < 0)            m_index = 0;
        else if (m_index > m_length) m_index = m_length;
    }


    /**
     * Sets the offset to the JSP source content to the current index.
     * This is equivalent to <code>setOffset(getIndex())</code>.
     */
    public void setOffset()
    {
        setOffset(m_index);
    }


    /**
     * Sets the offset to the JSP source content to the parameter value.
     * Typically from a previous call to <code>getIndex()</code>.
     */
    public void setOffset(int offset)
    {
        m_offset = offset;
    }


    /**
     * Returns the offset to the JSP source content.
     */
    public int getOffset()
    {
        return m_offset;
    }


    /**
     * Indicates whether there is template text content according to the specified
     * mark offest and current index. 
     */
    public boolean hasTemplateText()
    {
        // Template text is the span [offset, index); equal values mean there is none.
        return m_index > m_offset;
    }


    /**
     * Returns the template text content according to the specified
     * mark offset and current index. Similar to a <code>substring</code> call.
     * <p>
     * This is equivalent to <code>getTemplateText(false)</code>.
     */
    public String getTemplateText()
    {
        return getTemplateText(false);
    }


    /**
     * Returns the template text content according to the specified
     * mark offset and current index. If no template text is available or
     * the <code>boolean</code> parameter indicates we are ignoring 
     * whitespace and whitespace is all we have found, then return null.
     */
    public String getTemplateText(boolean ignoreWhitespaceOnly)
    {
        String text = null;

        // An index at or before the mark yields null, not an empty string.
        if (m_index > m_offset)
        {
            boolean isWhitespaceOnly = false;

            // only if requested
            if (ignoreWhitespaceOnly)
            {
                // Assume whitespace-only, then stop scanning at the first char above ' '.
                isWhitespaceOnly = true;
                for (int i = m_offset; i < m_index && isWhitespaceOnly; i++)
                {
                    isWhitespaceOnly = isWhitespaceAt(i);
                }
            }

            // The length is index minus offset: offset 3 and index 7 give the 4 chars at positions
            // 3 to 6.
            if (!isWhitespaceOnly)
            {
                // create template text
                text = getStringAt(m_index - m_offset, m_offset);
            }
        }

        return text;
    }


    /**
     * Returns a pretty many line and offset formatted string for the current index.
     */
    public String getLineAndOffset()
    {
        return getLineAndOffsetAt(m_index);
    }


    /**
     * Returns a pretty many line and offset formatted string for the current index
     * relative by the offset parameter.
     */
    public String getLineAndOffset(int offset)
    {
        return getLineAndOffsetAt(m_index + offset);
    }


    /**
     * Returns a pretty many line and offset formatted string for an index.
     * May not be the fastest implementation since it re-scans from the
     * beginning of the content each time.
     */
    public String getLineAndOffsetAt(int index)
    {
        // note :  will not handle all possible Unicode line boundary characters
        int line    = 1;
        int column  = 1;

        // Only '\n' advances the line, so the '\r' of a "\r\n" pair counts as a column. Indexes
        // past the end stop at the last char. For content "ab\ncd", index 4 (the 'd') gives
        // "[2:2]".
        for (int i = 0; i < index && i < m_length; i++)
        {
            if (isCharAt('\n', i))  { line++;   column = 1; }
            else                    { column++; }
        }

        return "[" + line + ":" + column + "]";
    }


    /**
     * Indicates whether the index is less than the length.
     * The JSP source content parser can no longer move the index beyond the content length.
     */
    public boolean isActive()
    {
        // isActive and isDone are exact complements.
        return m_index < m_length;
    }


    /**
     * Indicates whether the index is greater than or equal to the length.
     * Certain parse states should not exist once the JSP source content
     * has been parsed.
     */
    public boolean isDone()
    {
        return m_index >= m_length;
    }


    /**
     * Returns the char at the current index.
     */
    public char getChar()
    {
        return getCharAt(m_index);
    }


    /**
     * Returns the char at the current index relative by the offset parameter.
     */
    public char getChar(int offset)
    {
        return getCharAt(m_index + offset);
    }


    /**
     * Returns the char at an index.
     */
    public char getCharAt(int index)
    {
        // Out-of-range reads return the char 0 instead of throwing. Because 0 is below ' ', the
        // end of content reads as whitespace, and that is what ends the loop in getDirectiveAt.
        return (index >= 0 && index < m_length) ? m_content.charAt(index) : 0;
    }


    /**
     * Indicates a char equality test with the char at the current index.
     */
    public boolean isChar(char c)
    {
        return isCharAt(c, m_index);
    }


    /**
     * Indicates a char equality test with the char at the current index
     * relative by the offset parameter.
     */
    public boolean isChar(char c, int offset)
    {
        return isCharAt(c, m_index + offset);
    }


    /**
     * Indicates a char equality test with the char at an index.
     */
    public boolean isCharAt(char c, int index)
    {
        return (getCharAt(index) == c);
    }


    /**
     * Returns a string beginning at and including the character at the current index 
     * up to the next whitespace char of the template text.
     * This is intended for simple checks against the current JSP source.
     */
    public String getString()
    {
        // 1st char at the current index and then advance from
        int len = 1;
        
        // end of the input content or the next whitespace char
        while ((m_index + len) < m_length && !isWhitespace(len)) len++;
        
        // The char at the index is always included, even if it is whitespace. Scanning stops at
        // the next whitespace or the end. For "page import" at index 0 this returns "page"; at or
        // past the end it returns "".
        return getString(len);
    }


    /**
     * Returns a string beginning at the current index to the substring length.
     * <p>
     * @param length the substring length
     */
    public String getString(int length)
    {
        return getStringAt(length, m_index);
    }


    /**
     * Returns a string beginning at the current index plus the offset to the substring length.
     * <p>
     * @param length the substring length
     * @param offset the offset index from the current index
     */
    public String getString(int length, int offset)
    {
        return getStringAt(length, m_index + offset);
    }


    /**
     * Returns a string beginning at an index to the substring length.
     * <p>
     * @param length the substring length
     * @param index  the index beginning the substring
     */
    public String getStringAt(int length, int index)
    {
        // A negative length gives null. A start outside [0, length) gives "". Otherwise the end is
        // clipped to the content: for content "hello", getStringAt(10, 3) returns "lo".
        String string = null;

        if (length >= 0)
        {
            if (index >= 0 && index < m_length)
            {
                int end = index + length;
                if (end > m_length)
                {
                    end = m_length;
                }
                string = m_content.substring(index, end);
            }
            else
            {
                string = "";
            }
        }

        return string;
    }


    /**
     * Indicates a string equality test with the string at the current index. 
     * <p>
     * @param string the string for an equality test
     */
    public boolean isString(String string)
    {
        return isStringAt(string, m_index);
    }


    /**
     * Indicates a string equality test with the string at the current index. 
     * <p>
     * @param string the string for an equality test
     * @param offset the offset index from the current index
     */
    public boolean isString(String string, int offset)
    {
        return isStringAt(string, m_index + offset);
    }


    /**
     * Indicates a string equality test against the string at an index. 
     * <p>
     * @param string the string for an equality test
     * @param index  the index beginning the comparison
     */
    public boolean isStringAt(String string, int index)
    {
        boolean areStringsEqual = true;

        // An empty string always matches. Positions past the end compare against the char 0, so a
        // pattern running off the end does not match.
        for (int i = 0; i < string.length() && areStringsEqual; i++, index++)
        {
            areStringsEqual = (string.charAt(i) == getCharAt(index));
        }

        return areStringsEqual;
    }


    /**
     * Returns the simple directive name in the directive element at 
     * the current index. Returns null if the current index is at whitespace
     * or close reference.
     */
    public String getDirective()
    {
        return getDirectiveAt(m_index);
    }


    /**
     * Returns the simple directive name in the directive element at 
     * the current index relative by the offset parameter.
     * Returns null if relative current index is at whitespace
     * or close reference.
     */
    public String getDirective(int offset)
    {
        return getDirectiveAt(m_index + offset);
    }


    /**
     * Returns the simple directive name in the directive element at 
     * the current index. Returns null if the the index is at whitespace
     * or close reference.
     */
    public String getDirectiveAt(int index)
    {
        String name = null;

        // Stops at whitespace or "%>". The end of content reads as 0, which counts as whitespace,
        // so the scan always terminates. "page import" gives "page", and "include%>" gives
        // "include".
        if (!isWhitespaceAt(index) && !isElementCloseAt(index))
        {
            int length = 1;

            while (!isWhitespaceAt(index + length) && !isElementCloseAt(index + length)) length++;

            name = getStringAt(length, index);
        }

        return name;
    }


    /**
     * Returns the simple tag name in the tag element at 
     * the current index. Returns null if the the current index is at whitespace
     * or element close tag ('>'), XML multi-tag tag notation ('/'),
     * or let XML-Dom parser throw exception. 
     */
    public String getTagName()
    {
        return getTagNameAt(m_index);
    }


    /**
     * Returns the simple tag name in the tag element at 
     * the current index. Returns null if the relative current index is at whitespace
     * or element close tag ('>'), XML multi-tag tag notation ('/'),
     * or let XML-Dom parser throw exception. 
     */
    public String getTagName(int offset)
    {
        return getTagNameAt(m_index + offset);
    }


    /**
     * Returns the simple tag name in the tag element at 
     * the current index. Returns null if the the index is at whitespace
     * or element close tag ('>'), XML multi-tag tag notation ('/'),
     * or let XML-Dom parser throw exception. 
     */
    public String getTagNameAt(int index)
    {
        String name = null;

        // '/' and '>' end the name, so "br/>" and "p>" yield "br" and "p". A leading '/', '>' or
        // whitespace gives null.
        if (!isWhitespaceAt(index) && !isCharAt('/', index) && !isCharAt('>', index))
        {
            int length = 1;

            while (!isWhitespaceAt(index + length) && !isCharAt('/', index + length) && !isCharAt('>', index + length)
                   && (index + length) < m_length) length++;

            name = getStringAt(length, index);
        }

        return name;
    }


    /**
     * Returns the simple attribute name in the tag element at 
     * the current index. Returns null if the the current index is at whitespace
     * or attribute switch (EQ '=') or let XML-Dom parser throw exception. 
     */
    public String getAttributeName()
    {
        return getAttributeNameAt(m_index);
    }


    /**
     * Returns the simple attribute name in the tag element at 
     * the relative current index. Returns null if the the current index is at whitespace
     * or attribute switch (EQ '=') or let XML-Dom parser throw exception. 
     */
    public String getAttributeName(int offset)
    {
        return getAttributeNameAt(m_index + offset);
    }


    /**
     * Returns the simple attribute name in the tag element at 
     * the index. Returns null if the the current index is at whitespace
     * or attribute switch (EQ '=') or let XML-Dom parser throw exception. 
     */
    public String getAttributeNameAt(int index)
    {
        String name = null;

        if (!isWhitespaceAt(index) && !isCharAt('=', index))
        {
            int    length = 1;

            // The name also ends before "%>". In file="a" the name is "file", and in "flush%>" it
            // is "flush".
            while (!isWhitespaceAt(index + length) && !isCharAt('=', index + length) && !isStringAt("%>", index + length)
                   &&  (index + length) < m_length) length++;

            name = getStringAt(length, index);
        }

        return name;
    }


    /**
     * Returns the quoted attribute value in the tag element at 
     * the current index. This must be called only on a quoted string
     * attribute value terminated by either a single or double quote
     * character.
     * <p>
     * For each start quote character detected from a known JSP source
     * element, an end quote character must be found at which time the
     * quoted string is returned with the trailing quote character.
     */
    public String getAttributeValue()
    {
        return getAttributeValueAt(m_index);
    }


    /**
     * Returns the quoted attribute value in the tag element at 
     * the current relative index. This must be called only on a quoted string
     * attribute value terminated by either a single or double quote
     * character.
     * <p>
     * For each start quote character detected from a known JSP source
     * element, an end quote character must be found at which time the
     * quoted string is returned with the trailing quote character.
     */
    public String getAttributeValue(int offset)
    {
        return getAttributeValueAt(m_index + offset);
    }


    /**
     * Returns the quoted attribute value in the tag element at 
     * the index. This must be called only on a quoted string
     * attribute value terminated by either a single or double quote
     * character.
     * <p>
     * For each start quote character detected from a known JSP source
     * element, an end quote character must be found at which time the
     * quoted string is returned with the trailing quote character.
     */
    public String getAttributeValueAt(int index)
    {
        // Whatever char sits at index is taken as the opening quote; the caller must position it
        // on ' or ".
        char value_quote = getCharAt(index);
        int  end_quote   = 0;

        do
        {
            ++end_quote;

            // A backslash before ', " or \ is stepped over as a pair, so the escaped char cannot
            // end the value. For "a\"b" starting at its first quote, end_quote reaches 5 and all
            // six chars are returned.
            if (!isStringAt("\\'", index + end_quote) &&
                !isStringAt("\\\"", index + end_quote) &&
                !isStringAt("\\\\", index + end_quote))
            {
                if (getCharAt(index + end_quote) == value_quote)
                {
                    break;
                }
            }
            else ++end_quote;
        }
        while ((index + end_quote) < m_length);

        // The result includes both quotes. With no closing quote, the scan runs to the end and the
        // rest of the content is returned, clipped by getStringAt.
        return getStringAt(end_quote + 1, index);
    }


    /**
     * Returns the index of the first occurence of the require char parameter 
     * beginning at the current index.
     */
    public int indexOf(char required)
    {
        return indexOf(required, m_index);
    }


    /**
     * Returns the index of the first occurence of the requested char parameter
     * beginning at the index parameter.
     */
    public int indexOf(char required, int index)
    {
        // String.indexOf returns -1 when the char is absent. A negative start is treated as 0, and
        // a start past the end returns -1.
        return m_content.indexOf(required, index);
    }


    /**
     * Returns the index of the first occurrence of the requested string parameter 
     * beginning at the current index.
     */
    public int indexOf(String required)
    {
        return indexOf(required, m_index);
    }


    /**
     * Returns the index of the first occurence of the requested string parameter 
     * beginning at the index parameter.
     */
    public int indexOf(String required, int index)
    {
        return m_content.indexOf(required, index);
    }


    /**
     * Indicates whether the char at the current index is whitespace. 
     * Note that test is less than or equal to such that control characters,
     * backspace, tab, line cr/lf, only.
     */
    public boolean isWhitespace()
    {
        return isWhitespaceAt(m_index);
    }


    /**
     * Indicates whether the char at the relative current index is whitespace. 
     * Note that test is less than or equal to such that control characters,
     * backspace, tab, line cr/lf, only.
     */
    public boolean isWhitespace(int offset)
    {
        return isWhitespaceAt(m_index + offset);
    }


    /**
     * Indicates whether the char at the index is whitespace. 
     * Note that test is less than or equal to such that control characters,
     * backspace, tab, line cr/lf, only.
     */
    public boolean isWhitespaceAt(int index)
    {
        // Every char at or below the space counts as whitespace, including all control chars and
        // the 0 returned beyond the content. Non-breaking and other Unicode spaces do not count.
        return (getCharAt(index) <= ' ');
    }


    /**
     * Bumps the JSP source current index while the current char
     * is whitespace. At the end of the JSP source content the
     * skipping stops, with the index at the content length, so that
     * the JSP source parser indicates (via <code>isDone</code>) it is done.
     */
    public void skipWhitespace()
    {
        while (isWhitespace() && m_index < m_length) m_index++;
    }


    /**
     * Indicates whether the char at the current index is the element open
     * JSP syntax start.
     */
    public boolean isElementOpen()
    {
        return isElementOpenAt(m_index);
    }


    /**
     * Indicates whether the char at the relative current index is the element open
     * JSP syntax start.
     */
    public boolean isElementOpen(int offset)
    {
        return isElementOpenAt(m_index + offset);
    }


    /**
     * Indicates whether the char at the index is the element open
     * JSP syntax start.
     */
    public boolean isElementOpenAt(int index)
    {
        // Also true at the start of a "<%--" comment, since that begins with "<%". Callers that
        // must tell the two apart have to test isCommentOpen first.
        return isStringAt(SYNTAX_ELEMENT_OPEN, index);
    }


    /**
     * Indicates whether the char at the current index is the element close
     * JSP syntax start.
     */
    public boolean isElementClose()
    {
        return isElementCloseAt(m_index);
    }


    /**
     * Indicates whether the char at the index is the element close
     * JSP syntax start.
     */
    public boolean isElementCloseAt(int index)
    {
        return isStringAt(SYNTAX_ELEMENT_CLOSE, index);
    }


    /**
     * Indicates whether the char at the current index is the comment open
     * JSP syntax start.
     */
    public boolean isCommentOpen()
    {
        return isCommentOpenAt(m_index);
    }


    /**
     * Indicates whether the char at the relative current index is the comment open
     * JSP syntax start.
     */
    public boolean isCommentOpen(int offset)
    {
        return isCommentOpenAt(m_index + offset);
    }


    /**
     * Indicates whether the char at the index is the comment open
     * JSP syntax start.
     */
    public boolean isCommentOpenAt(int index)
    {
        return isStringAt(SYNTAX_COMMENT_OPEN, index);
    }


    /**
     * Indicates whether the char at the current index is a JSP action begin tag.
     */
    public boolean isActionBeginOpen()
    {
        return isActionBeginOpenAt(m_index);
    }


    /**
     * Indicates whether the char at the relative current index is a JSP action begin tag.
     */
    public boolean isActionBeginOpen(int offset)
    {
        return isActionBeginOpenAt(m_index + offset);
    }


    /**
     * Indicates whether the char at the index is a JSP action begin tag.
     * <pre>
     * <prefix:name
     * This requires a colon afer the step-first character and prior to the step-last
     * character where the prefix has at least one character and the name has at
     * least one character plus the colon that has to be present..
     * </pre>
     * Note that XML Schema imposes no JSP syntax but does prohibit whitespace between
     * the prefix/name tag name. This is taken into consideration during parsing/indexing.
     */
    public boolean isActionBeginOpenAt(int index)
    {
        boolean isActionBeginOpen = false;

        if (isCharAt('<', index))
        {
            int     colon = 0;
            int     last = 0;

            // Scans the name after '<' up to whitespace, '/', '>' or the end. last counts its
            // chars, and colon keeps the position of the last ':' seen, measured from index.
            for (int i = 1; !isWhitespaceAt(index + i) && !isCharAt('/', index + i) && !isCharAt('>', index + i)
                 &&  (index + i) < m_length; i++)
            {
                ++last;

                if (isCharAt(':', index + i))
                {
                    colon = i;
                }
            }

            // colon > 1 requires at least one prefix char, and colon < last requires at least one
            // char after the colon. For "<jsp:include", colon is 4 and last is 11, so it matches;
            // "<:x" and "<a:" do not.
            if (colon > 1 && last > 2 && colon < last)
            {
                isActionBeginOpen = true;
            }
        }

        return isActionBeginOpen;
    }


    /**
     * Indicates whether the char at the current index is a JSP action end tag.
     */
    public boolean isActionEndOpen()
    {
        return isActionEndOpenAt(m_index);
    }


    /**
     * Indicates whether the char at the relative current index is a JSP action end tag.
     */
    public boolean isActionEndOpen(int offset)
    {
        return isActionEndOpenAt(m_index + offset);
    }


    /**
     * Indicates whether the char at the index is a JSP action end tag.
     * <pre>
     * </prefix:name
     * This requires a colon afer the step-first character and prior to the step-last
     * character where the prefix has at least one character and the name has at
     * least one character plus the colon that has to be present.
     * </pre>
     * Note that XML Schema imposes no JSP syntax but does prohibit whitespace between
     * the prefix/name tag name. This is taken into consideration during parsing/indexing.
     */
    public boolean isActionEndOpenAt(int index)
    {
        boolean isActionEndOpen = false;

        if (isCharAt('<', index) && isCharAt('/', index + 1))
        {
            int     colon = 0;
            int     last = 0;

            // Starts after "</". Unlike the begin test, '/' does not end the scan. colon stays 0
            // when no ':' is found, so the test below fails.
            for (int i = 2; !isWhitespaceAt(index + i) && !isCharAt('>', index + i) && (index + i) < m_length; i++)
            {
                ++last;

                if (isCharAt(':', index + i))
                {
                    colon = i;
                }
            }

            // colon counts from index and last from the name's start after "</", so "</jsp:include"
            // gives colon 5 and last 11, and "</d:p" colon 3 and last 3: both match.
            if (colon > 2 && last > 2 && colon - 1 < last)
            {
                isActionEndOpen = true;
            }
        }

        return isActionEndOpen;
    }


    /**
     * Indicates whether the char at the current index either is the JSP
     * JSP action tag end or one of a JSP action close syntax tag characters.
     */
    public boolean isActionClose()
    {
        return isActionCloseAt(m_index);
    }


    /**
     * Indicates whether the char at the relative current index either is the JSP
     * JSP action tag end or one of a JSP action close syntax tag characters.
     */
    public boolean isActionClose(int offset)
    {
        return isActionCloseAt(m_index + offset);
    }


    /**
     * Indicates whether the char at the index either is the JSP
     * JSP action tag end or one of a JSP action close syntax tag characters.
     */
    public boolean isActionCloseAt(int index)
    {
        // Covers both a plain '>' and the empty-element "/>" form; the caller tells them apart by
        // testing the char at the index.
        return (isCharAt('>', index) || isStringAt("/>", index));
    }


    /**
     * Return the JSP source string representation (for debugging)
     */
    public String toString()
    {
        return getClass().getName() + "[length=" + getLength() + "]";
    }
}
