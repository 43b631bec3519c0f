/*
 * Uses the shared session REST endpoints unchanged for this service.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.controller.BaseSessionController;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class SessionController extends BaseSessionController {
}
