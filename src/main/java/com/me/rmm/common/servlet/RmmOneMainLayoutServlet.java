/*
 * Answers GET requests by forwarding them server-side to the built Ember app's index.html under
 * /ember/rmmoneapp/dist. A forward rather than a redirect keeps the browser URL unchanged.
 */
package com.me.rmm.common.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RmmOneMainLayoutServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.getRequestDispatcher("/ember/rmmoneapp/dist/index.html").forward(request, response);
	}
}
