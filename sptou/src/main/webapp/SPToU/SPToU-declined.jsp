<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="${locale}"/>
<fmt:setBundle basename="${bundle}"/>
<!DOCTYPE html>
<html>
<head><title><fmt:message key="sptou.title"/></title></head>
<body>
<h1><fmt:message key="sptou.title"/></h1>
<p><fmt:message key="sptou.declined.lead"/> <strong><c:out value="${relyingPartyId}"/></strong></p>
</body>
</html>
