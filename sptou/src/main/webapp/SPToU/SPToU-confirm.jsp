<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<fmt:setLocale value="${locale}"/>
<fmt:setBundle basename="${bundle}"/>
<!DOCTYPE html>
<html>
<head><title><fmt:message key="sptou.title"/></title></head>
<body>
<h1><fmt:message key="sptou.title"/></h1>
<p><fmt:message key="sptou.confirm.lead"/> <strong><c:out value="${relyingPartyId}"/></strong></p>
<p><fmt:message key="sptou.version"/> <c:out value="${sptou.version}"/></p>
<pre><c:out value="${sptou.text}"/></pre>
<form:form action="${pageContext.request.contextPath}/SPToU/SPToUServlet" method="post">
  <p><label><form:checkbox path="accept"/> <fmt:message key="sptou.accept"/></label></p>
  <p>
    <input type="submit" name="confirm" value="<fmt:message key="sptou.confirm"/>"/>
    <input type="submit" name="decline" value="<fmt:message key="sptou.decline"/>"/>
  </p>
</form:form>
</body>
</html>
