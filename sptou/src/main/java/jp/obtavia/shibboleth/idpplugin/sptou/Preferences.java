/*
 * A simple bean holding the user's accept choice, false until set; the servlet places it on the
 * request as the confirm form's command object.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Preferences
{
    private final Logger logger = LoggerFactory.getLogger(Preferences.class);

    private boolean accept;

    public Preferences()
    {
    }

    public boolean getAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        logger.debug("set accept");
        this.accept = accept;
    }
}
