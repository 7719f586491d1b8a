// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): the answer of a Request.
package com.facebook;

public class Response {
}
