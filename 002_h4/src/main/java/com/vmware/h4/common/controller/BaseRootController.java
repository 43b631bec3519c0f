/*
 * Redirects browser GET requests for the root and UI paths to the standalone login path, and
 * requests for the admin paths to the admin login path.
 */
package com.vmware.h4.common.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class BaseRootController {

    @RequestMapping(value = {"/", "/ui", "/ui/"}, method = RequestMethod.GET)
    public void uiRedirect(HttpServletResponse response) throws IOException {
        response.sendRedirect(standaloneLoginPath());
    }

    @RequestMapping(value = {"/admin", "/admin/"}, method = RequestMethod.GET)
    public void adminUiRedirect(HttpServletResponse response) throws IOException {
        response.sendRedirect(adminLoginPath());
    }

    protected String standaloneLoginPath() {
        return "/ui/admin";
    }

    /**
     * Defaults to the standalone path, so both redirects go to /ui/admin unless a subclass
     * overrides one of these methods.
     */
    protected String adminLoginPath() {
        return standaloneLoginPath();
    }
}
