// Stand-in for the host server's general API exception.
package com.me.ems.framework.common.api.utils;

public class APIException extends Exception {
}
