/*
 * Decides from the licence that LicenseManager reports whether to render the tag body, reading the
 * tag option as a list of edition names.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

/**
 * Skips body if the type of license doesn't match the argument.
 */
public class LicenseType extends BasicTagSupport {
    public int doStartTag() throws JspException {
        String arg = getOption();
        // A missing option becomes empty, which contains no edition name and so skips the body.
        if (arg == null) {
            arg = "";
        }
        arg = arg.toLowerCase();

        // Each shorthand replaces the whole argument, so later checks see the replacement:
        // "pro+,!demo" becomes "pro|demo|rental" and the !demo test no longer matches.
        if (arg.indexOf("standard+") != -1) {
            arg = "standard|pro|demo|rental";
        }
        if (arg.indexOf("pro+") != -1) {
            arg = "pro|demo|rental";
        }
        if (arg.indexOf("!rental") != -1) {
            arg = "lite|standard|pro|demo"; // everything but rental license
        }
        if (arg.indexOf("!demo") != -1) {
            arg = "lite|standard|pro|rental"; // everything but demo license
        }

        // Matching is by substring, so any option containing an edition name, in any order or
        // separator, enables that edition.
        if (LicenseManager.isLiteVersion() && arg.indexOf("lite") != -1) {
            return EVAL_BODY_INCLUDE;
        }
        if (LicenseManager.isStandardVersion() && arg.indexOf("standard") != -1) {
            return EVAL_BODY_INCLUDE;
        }

        // An unlicensed installation is treated like the pro edition here.
        if ((LicenseManager.isProVersion() || !LicenseManager.isLicensed())
                && arg.indexOf("pro") != -1) {
            return EVAL_BODY_INCLUDE;
        }

        if (LicenseManager.isDemoVersion() && arg.indexOf("demo") != -1) {
            return EVAL_BODY_INCLUDE;
        }
        if (LicenseManager.isRentalVersion() && arg.indexOf("rental") != -1) {
            return EVAL_BODY_INCLUDE;
        }

        return SKIP_BODY;
    }

}
