<p>Part included from <%= request.getParameter("from") %></p>
