/*
 * Builds two HTML script snippets as strings for a reader WebView. getTouchScript returns a script
 * that keeps touch state on a ReaderNamespace object. It treats quick, short-distance taps on
 * plain content as single or double taps and reports them to a TouchInterface bridge object. It
 * also wraps element click listeners so that a page's own clicks suppress the single-tap report.
 * getSwipeScript returns a jQuery hook that calls DisableTouchInterceptInterface on touchstart
 * over configured classes, or null. Both read comma-separated class names from app properties
 * through splitClassNames and keep only names that match the class-name pattern.
 */
package com.syvalio.discovery.activity.reader;

import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class WebViewJavascript {

    /**
     * Accepts only ASCII letters, digits, hyphens and underscores, with at least one character.
     * This keeps quotes and other script syntax out of the generated JavaScript and rejects the
     * empty entries a stray comma leaves.
     */
    private static final Pattern validClassNamePattern = Pattern.compile("^[a-zA-Z0-9-_]+$");
    /**
     * One matcher is shared by every call and re-pointed at each input through reset.
     */
    private static final Matcher validClassNameMatcher = validClassNamePattern.matcher("");

    private static boolean isValidClassName(String className) {
        return validClassNameMatcher.reset(className).matches();
    }

    public static String getTouchScript() {
        StringBuilder sb = new StringBuilder();
        // Reuses an existing ReaderNamespace if the page already has one, but the assignments that
        // follow set each of these fields back to 0 every time the script runs.
        sb.append("<script type=\"text/javascript\"> var ReaderNamespace = ReaderNamespace || {};");
        sb.append("ReaderNamespace.touchStartTime = 0;");
        sb.append("ReaderNamespace.touchStartTimePrev = 0;");
        sb.append("ReaderNamespace.touchStartX = 0;");
        sb.append("ReaderNamespace.touchStartY = 0;");
        sb.append("ReaderNamespace.touchStartXPrev = 0;");
        sb.append("ReaderNamespace.touchStartYPrev = 0;");
        sb.append("ReaderNamespace.touchEndX = 0;");
        sb.append("ReaderNamespace.touchEndY = 0;");
        sb.append("ReaderNamespace.finalTouchX = 0;");
        sb.append("ReaderNamespace.finalTouchY = 0;");
        sb.append("ReaderNamespace.ajaxRequested = 0;");
        // Set to 1 when a double tap or a page click claims the gesture. The delayed single-tap
        // report checks it and stays silent while it is 1.
        sb.append("ReaderNamespace.stopToggle = 0;");
        // True for a DIV with no class, for a DIV whose class attribute contains none of the
        // disabled-touch names, and for the listed tags. With no valid names configured, the
        // second DIV clause reduces to nodeName == 'DIV', so every DIV counts.
        sb.append("ReaderNamespace.isNonInteractiveElement = function(elm) {");
        sb.append("    return ((elm.nodeName == 'DIV' && !elm.className)");
        sb.append(" || (elm.nodeName == 'DIV'");

        // Inserts one && !elm.className.includes('name') per valid configured name inside the
        // still-open DIV clause. The closing parenthesis appended next depends on this order.
        // Matching is by substring, so a name also matches longer class names that contain it.
        appendDisabledTouchClasses(sb);

        sb.append(") ||(elm.nodeName == 'SPAN')");
        sb.append(" || (elm.nodeName == 'BODY')");
        sb.append(" || (elm.nodeName == 'FONT')");
        sb.append(" || (elm.nodeName == 'IMG')");
        sb.append(" || (elm.nodeName == 'P')");
        sb.append(" || (elm.nodeName == 'B')");
        sb.append(" || (elm.nodeName == 'I')");
        sb.append(" || (elm.nodeName == 'U')");
        sb.append(" || (elm.nodeName == 'STRONG')");
        sb.append(" || (elm.nodeName == 'H1')");
        sb.append(" || (elm.nodeName == 'H2')");
        sb.append(" || (elm.nodeName == 'H3')");
        sb.append(" || (elm.nodeName == 'H4')");
        sb.append(" || (elm.nodeName == 'H5')");
        sb.append(" || (elm.nodeName == 'H6')");
        sb.append(" || (elm.nodeName == 'MARK')");
        sb.append(" || (elm.nodeName == 'PRE')");
        sb.append(" || (elm.nodeName == 'S')");
        sb.append(" || (elm.nodeName == 'Q')");
        sb.append(" || (elm.nodeName == 'DL')");
        sb.append(" || (elm.nodeName == 'DD')");
        sb.append(" || (elm.nodeName == 'DT')");
        sb.append(" || (elm.nodeName == 'ABBR')");
        sb.append(" || (elm.nodeName == 'ADDRESS')");
        sb.append(" || (elm.nodeName == 'ARTICLE')");
        sb.append(" || (elm.nodeName == 'ASIDE')");
        sb.append(" || (elm.nodeName == 'BASE')");
        sb.append(" || (elm.nodeName == 'BDI')");
        sb.append(" || (elm.nodeName == 'BDO')");
        sb.append(" || (elm.nodeName == 'BLOCKQUOTE')");
        sb.append(" || (elm.nodeName == 'BR')");
        sb.append(" || (elm.nodeName == 'CANVAS')");
        sb.append(" || (elm.nodeName == 'CAPTION')");
        sb.append(" || (elm.nodeName == 'CITE')");
        sb.append(" || (elm.nodeName == 'CODE')");
        sb.append(" || (elm.nodeName == 'COL')");
        sb.append(" || (elm.nodeName == 'COLGROUP')");
        sb.append(" || (elm.nodeName == 'DATALIST')");
        sb.append(" || (elm.nodeName == 'DEL')");
        sb.append(" || (elm.nodeName == 'DFN')");
        sb.append(" || (elm.nodeName == 'EM')");
        sb.append(" || (elm.nodeName == 'FIELDSET')");
        sb.append(" || (elm.nodeName == 'FIGCAPTION')");
        sb.append(" || (elm.nodeName == 'FIGURE')");
        sb.append(" || (elm.nodeName == 'FOOTER')");
        sb.append(" || (elm.nodeName == 'FORM')");
        sb.append(" || (elm.nodeName == 'HEAD')");
        sb.append(" || (elm.nodeName == 'HEADER')");
        sb.append(" || (elm.nodeName == 'HGROUP')");
        sb.append(" || (elm.nodeName == 'HR')");
        sb.append(" || (elm.nodeName == 'HTML')");
        sb.append(" || (elm.nodeName == 'IFRAME')");
        sb.append(" || (elm.nodeName == 'INS')");
        sb.append(" || (elm.nodeName == 'LABEL')");
        sb.append(" || (elm.nodeName == 'LEGEND')");
        sb.append(" || (elm.nodeName == 'LI')");
        sb.append(" || (elm.nodeName == 'LINK')");
        sb.append(" || (elm.nodeName == 'MARK')");
        sb.append(" || (elm.nodeName == 'META')");
        sb.append(" || (elm.nodeName == 'METER')");
        sb.append(" || (elm.nodeName == 'NAV')");
        sb.append(" || (elm.nodeName == 'NOFRAMES')");
        sb.append(" || (elm.nodeName == 'NOSCRIPT')");
        sb.append(" || (elm.nodeName == 'OL')");
        sb.append(" || (elm.nodeName == 'OUTPUT')");
        sb.append(" || (elm.nodeName == 'PARAM')");
        sb.append(" || (elm.nodeName == 'PROGRESS')");
        sb.append(" || (elm.nodeName == 'RP')");
        sb.append(" || (elm.nodeName == 'RT')");
        sb.append(" || (elm.nodeName == 'RUBY')");
        sb.append(" || (elm.nodeName == 'SAMP')");
        sb.append(" || (elm.nodeName == 'SCRIPT')");
        sb.append(" || (elm.nodeName == 'SECTION')");
        sb.append(" || (elm.nodeName == 'SOURCE')");
        sb.append(" || (elm.nodeName == 'STYLE')");
        sb.append(" || (elm.nodeName == 'SUB')");
        sb.append(" || (elm.nodeName == 'SUMMARY')");
        sb.append(" || (elm.nodeName == 'SUP')");
        sb.append(" || (elm.nodeName == 'TABLE')");
        sb.append(" || (elm.nodeName == 'TBODY')");
        sb.append(" || (elm.nodeName == 'TD')");
        sb.append(" || (elm.nodeName == 'TEXTAREA')");
        sb.append(" || (elm.nodeName == 'TFOOT')");
        sb.append(" || (elm.nodeName == 'TH')");
        sb.append(" || (elm.nodeName == 'THEAD')");
        sb.append(" || (elm.nodeName == 'TIME')");
        sb.append(" || (elm.nodeName == 'TITLE')");
        sb.append(" || (elm.nodeName == 'TR')");
        sb.append(" || (elm.nodeName == 'TRACK')");
        sb.append(" || (elm.nodeName == 'U')");
        sb.append(" || (elm.nodeName == 'UL')");
        sb.append(" || (elm.nodeName == 'VAR')");
        sb.append(" || (elm.nodeName == 'WBR')");
        sb.append(" || (elm.nodeName == 'SMALL'));");
        sb.append("};");
        // Walks up from the parent until it reaches an A element or null. The document node's
        // parentNode is null, so the loop ends for any attached element.
        sb.append("ReaderNamespace.isParentLink = function(elm) {");
        sb.append("  var node = elm.parentNode;");
        sb.append("  while(node !== null && node.nodeName != 'A') {");
        sb.append("    node = node.parentNode;");
        sb.append("  }");
        sb.append("  if(node == null) ");
        sb.append("    return false;");
        sb.append("  else ");
        sb.append("    return true;");
        sb.append("};");
        // Records only touches that start on non-interactive elements. Before the fields are
        // overwritten, the current start time and position move into the Prev fields so touchend
        // can compare this tap with the previous one.
        sb.append("document.addEventListener('touchstart', function(e) {");
        sb.append("  if(ReaderNamespace.isNonInteractiveElement(e.target)) {");
        sb.append("    var d = new Date();");
        sb.append("    ReaderNamespace.touchStartTimePrev = ReaderNamespace.touchStartTime;");
        sb.append("    ReaderNamespace.touchStartTime = d.getTime();");
        sb.append("    ReaderNamespace.touchStartXPrev = ReaderNamespace.touchStartX;");
        sb.append("    ReaderNamespace.touchStartYPrev = ReaderNamespace.touchStartY;");
        // The end position is seeded with the start position, so a touch with no touchmove has
        // zero displacement.
        sb.append("    ReaderNamespace.touchStartX = ReaderNamespace.touchEndX = e.touches[0].screenX;");
        sb.append("    ReaderNamespace.touchStartY = ReaderNamespace.touchEndY = e.touches[0].screenY;");
        sb.append("    ReaderNamespace.userInteractionBegan = 1;");
        sb.append("  }");
        sb.append("});");
        // Tracks the latest position of the first finger for the displacement check at touchend.
        sb.append("document.addEventListener('touchmove', function(e) {");
        sb.append("  ReaderNamespace.touchEndX = e.touches[0].screenX;");
        sb.append("  ReaderNamespace.touchEndY = e.touches[0].screenY;");
        sb.append("});");
        // Zeroes start and end so a cancelled touch leaves no displacement behind.
        sb.append("document.addEventListener('touchcancel', function(e) {");
        sb.append("  ReaderNamespace.touchStartX = ReaderNamespace.touchStartY = ReaderNamespace.touchEndX = ReaderNamespace.touchEndY = 0;");
        sb.append("});");
        // A tap must last under 500 ms, move under 33 screen pixels (33 squared is 1089, so no
        // square root is needed) and end on a non-interactive element. Targets with an onclick
        // property or an A ancestor are left to the page.
        sb.append("document.addEventListener('touchend', function(e) {");
        sb.append("  var d = new Date();");
        sb.append("  var x = ReaderNamespace.touchEndX - ReaderNamespace.touchStartX;");
        sb.append("  var y = ReaderNamespace.touchEndY - ReaderNamespace.touchStartY;");
        sb.append("  if((d.getTime() - ReaderNamespace.touchStartTime < 500) &&");
        sb.append("      ((x*x + y*y) < 1089) &&");
        sb.append("      ReaderNamespace.isNonInteractiveElement(e.target)) {");
        sb.append("      if(e.target.onclick === null && !ReaderNamespace.isParentLink(e.target)) {");
        sb.append("          var x2 = ReaderNamespace.touchEndX - ReaderNamespace.touchStartXPrev;");
        sb.append("          var y2 = ReaderNamespace.touchEndY - ReaderNamespace.touchStartYPrev;");
        // A double tap is a touch that started within 350 ms of the previous start and ended
        // within 33 pixels of where that one began. Example: with taps starting at 0 ms and 300
        // ms, the first touchend queues a single-tap check about 500 ms later. The second tap sets
        // stopToggle to 1 before that check fires, so only onDoubleTap runs, 500 ms after the
        // second tap, and it then clears stopToggle.
        sb.append("          if ((ReaderNamespace.touchStartTime - ReaderNamespace.touchStartTimePrev < 350) &&");
        sb.append("               ((x2*x2 + y2*y2) < 1089)){");
        sb.append("              setTimeout(function(){");
        sb.append("                  TouchInterface.onDoubleTap();");
        sb.append("                  ReaderNamespace.stopToggle = 0;");
        sb.append("              }, 500);");
        // Set at once so the first tap's still-queued single-tap check sees 1 and skips.
        sb.append("              ReaderNamespace.stopToggle = 1;");
        // Zeroing the start time makes the next touchstart's Prev time 0, so a third quick tap
        // cannot pair with this one as another double tap.
        sb.append("              ReaderNamespace.touchStartTime = 0;");
        sb.append("              ReaderNamespace.touchStartX = 0;");
        sb.append("              ReaderNamespace.touchStartY = 0;");
        sb.append("          } else {");
        // A single tap is reported through TouchInterface.toString() after 500 ms. That leaves
        // time for a following tap or a page click to set stopToggle and cancel the report.
        sb.append("              setTimeout(function(){");
        sb.append("                  if (ReaderNamespace.stopToggle === 0) {");
        sb.append("                      TouchInterface.toString();");
        sb.append("                  }");
        sb.append("              }, 500);");
        sb.append("          }");
        // Keeps a touchend the reader has taken as a tap from bubbling further.
        sb.append("          e.stopPropagation();");
        sb.append("          ReaderNamespace.finalTouchX = ReaderNamespace.touchEndX;");
        sb.append("          ReaderNamespace.finalTouchY = ReaderNamespace.touchEndY;");
        sb.append("      }");
        sb.append("  }");
        sb.append("});");
        // Keeps the native addEventListener under another name so the override can still register
        // listeners.
        sb.append("Element.prototype.ReaderNameSpaceAddEventListener = Element.prototype.addEventListener;");
        // Every element listener added after this script runs passes through here. Only click
        // listeners are wrapped; other types go straight to the native method.
        sb.append("Element.prototype.addEventListener = function(type, listener, useCapture) {");
        sb.append("   var realListener = listener;");
        sb.append("   if (type === 'click') {");
        sb.append("       listener = function(event) {");
        // A click with non-zero clientX and clientY holds stopToggle at 1 for 600 ms, longer than
        // the 500 ms single-tap delay, so a tap that fires a page click handler is not also
        // reported as a reader tap. A click with a zero coordinate leaves the flag alone. The real
        // listener runs in both cases.
        sb.append("           if (event.clientX !== 0 && event.clientY !== 0) {");
        sb.append("               ReaderNamespace.stopToggle = 1;");
        sb.append("                   setTimeout(function(){");
        sb.append("                       ReaderNamespace.stopToggle = 0;");
        sb.append("                   }, 600);");
        sb.append("           }");
        sb.append("           realListener(event);");
        sb.append("       };");
        sb.append("   }");
        sb.append("   this.ReaderNameSpaceAddEventListener(type, listener, useCapture);");
        sb.append("}; </script> ");
        return sb.toString();
    }

    /**
     * Reads the disabled-touch property through the application instance. Invalid names are logged
     * at debug level, wrapped in a WebViewJavascriptException, and left out of the script.
     */
    private static void appendDisabledTouchClasses(StringBuilder sb) {
        final Iterable<String> classNames = splitClassNames(Property.DISABLE_TOUCH_ELEMENTS
                .getDefaultString(NimApplication.getInstance()));

        for (String className : classNames) {

            if (isValidClassName(className)) {
                sb.append(" && !elm.className.includes('").append(className).append("')");
            } else {
                Timber.d(new WebViewJavascriptException("Invalid Javascript class name: " + className));
            }
        }
    }

    /**
     * Null or empty input gives an empty iterable. Otherwise only space characters are removed
     * (not tabs or other whitespace), and the rest is split on commas with empty pieces kept. For
     * example, "a, b," gives "a", "b" and "", and the empty piece fails the class-name check.
     */
    private static Iterable<String> splitClassNames(String classNames) {
        Iterable<String> classNamesIterable;

        if (TextUtils.isEmpty(classNames)) {
            classNamesIterable = Collections.emptyList();
        } else {

            //replace whitespaces with empty
            classNames = classNames.replaceAll(" ", "");

            Splitter splitter = Splitter.on(',');
            classNamesIterable = splitter.split(classNames);
        }

        return classNamesIterable;
    }

    /**
     * Returns null when the disabled-swipe property is empty or holds no valid name. Otherwise the
     * script binds a touchstart handler that calls
     * DisableTouchInterceptInterface.disableTouchIntercept() to every element with any listed
     * class. It does so on window load, and only if jQuery is present. Example: "a, b" gives the
     * selector '.a, .b'.
     */
    public static String getSwipeScript() {
        if (TextUtils.isEmpty(Property.DISABLE_SWIPE_ELEMENTS.getDefaultString(NimApplication.getInstance()))) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<script type=\"text/javascript\"> ");
        // Assigning window.onload replaces any handler the page set earlier through that property.
        sb.append("window.onload = function() {");
        sb.append("if (window.jQuery) {jQuery('");

        // Stays true until the first valid name is written. It both places the comma separators
        // and detects that no name was written.
        boolean first = true;
        Iterable<String> classNames = splitClassNames(Property.DISABLE_SWIPE_ELEMENTS
                .getDefaultString(NimApplication.getInstance()));

        for (String className : classNames) {
            // Unlike the touch script, this path drops invalid names without logging them.
            if (isValidClassName(className)) {

                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }

                sb.append('.').append(className);
            }
        }

        if (first) {
            // we did not get any class names
            return null;
        }

        sb.append("').on('touchstart', function() {");
        sb.append("DisableTouchInterceptInterface.disableTouchIntercept();");
        sb.append("});");
        sb.append("}};");
        sb.append(" </script>");

        return sb.toString();
    }

}
