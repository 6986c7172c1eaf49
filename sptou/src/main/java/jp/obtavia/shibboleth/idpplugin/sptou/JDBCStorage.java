/*
 * Stores and reads a user's terms-of-use acceptance for each relying party through Spring's
 * SimpleJdbcTemplate, taking all SQL text from an external properties file. setDataSource and
 * setSqlStatements must both run before initialize, which copies the four statements into static
 * fields. The query methods then bind positional arguments in a fixed order, and the SQL in that
 * file has to match that order. Data access failures are logged and rethrown unchanged, so callers
 * see the original Spring exception.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class JDBCStorage implements SPToUAcceptanceTable
{
    private final Logger logger = LoggerFactory.getLogger(JDBCStorage.class);

    private SimpleJdbcTemplate simpleJdbcTemplate;
    /**
     * Holds the loaded properties only until initialize copies the needed entries out.
     */
    private Properties sqlStatements;

    /**
     * These are static, so every instance shares whichever statements the latest initialize call
     * read; a missing key leaves the field null.
     */
    private static String count_stmt;
    private static String create_stmt;
    private static String query_stmt;
    private static String update_stmt;

    public JDBCStorage() {
    }

    public void setDataSource(DataSource dataSource) {
	this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
    }

    /**
     * The argument is a file system path, and FileReader reads it with the platform default
     * character set. Both checked exceptions are wrapped in RuntimeException, so the setter
     * signature stays free of them.
     */
    public void setSqlStatements(String sqlStatements) {
	this.sqlStatements = new Properties();
	try (FileReader reader = new FileReader(sqlStatements)) {
	    this.sqlStatements.load(reader);
	} catch (FileNotFoundException e) {
	    throw new RuntimeException(e);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    public void initialize() {
	JDBCStorage.count_stmt  = sqlStatements.getProperty("sptou.count");
	JDBCStorage.create_stmt = sqlStatements.getProperty("sptou.create");
	JDBCStorage.query_stmt  = sqlStatements.getProperty("sptou.query");
	JDBCStorage.update_stmt = sqlStatements.getProperty("sptou.update");
    }

    /**
     * 指定されたprincipalと対象となるRelyingParty(SP)の組み合わせが存在するかを確認する．
     * 
     * @param principalName 利用者のprincipal
     * @param relyingPartyId 対象となるSPのentityID
     * @return 利用者が対象となるSPの利用規約に同意済みの場合はtrue,そうでない場合はfalseを返す．
     */
    @Override
    public boolean contains(String principalName, String relyingPartyId)
    {
	try {
	    // The count statement takes the principal, then the relying party id. Any non-zero count
	    // counts as present, so two duplicate rows still give true.
	    int count = simpleJdbcTemplate.queryForInt(
		    count_stmt, new Object[]{ principalName, relyingPartyId });
	    return (count != 0);
	} 
	catch (DataAccessException e) {
	    logger.warn("Exception occurred during storage access.", e);
	    throw e;
	}
    }

    /**
     * 利用者が対象となるSPの利用規約に同意した記録を取得する．
     * 
     * @param principalName 利用者のprincipal
     * @param relyingPartyId 対象となるSPのentityID
     * @return 同意の記録．記録がない場合はnull．
     */
    @Override
    public SPToUAcceptance getAcceptance(String principalName, String relyingPartyId)
    {
        // Maps result columns onto SPToUAcceptance setters by property name, so column names must
        // line up with properties such as userId or acceptanceDate.
        ParameterizedBeanPropertyRowMapper<SPToUAcceptance> rm 
            = ParameterizedBeanPropertyRowMapper.newInstance(SPToUAcceptance.class);
	try {
	    return simpleJdbcTemplate.queryForObject(query_stmt, 
                    rm, new Object[]{ principalName, relyingPartyId });
	}
	catch (EmptyResultDataAccessException e) {
	    // queryForObject raises this exception for zero rows, and it is turned into the documented
	    // null. This catch has to stay before the broader DataAccessException catch, which also
	    // covers a result with more than one row.
	    logger.info("data not found.");
	    return null;
	}
        catch (DataAccessException e) {
            logger.warn("Exception occurred during storage access.", e);
            throw e;
        }    
    }
    
    /**
     * 利用者が対象となるSPの利用規約に同意した情報をテーブルに記録する．
     * 
     * @param principalName 利用者のprincipal
     * @param relyingPartyId 対象となるSPのentityID
     * @param sptou 対象となるRelyingPartyのもつSPToU
     */
    @Override
    public void addEntry(String principalName, String relyingPartyId, SPToU sptou)
    {
	try {
	    String version = sptou.getVersion();
	    String text = sptou.getText();

	    // Binds principal, relying party id, version and text in that order; unlike updateEntry,
	    // no acceptance date is passed here. A row count other than 1 is only logged, not thrown.
	    int result = simpleJdbcTemplate.update(create_stmt,
		    new Object[]{ principalName, relyingPartyId, version, text });
	    if (result == 1)
		logger.debug("INSERT OK");
	    else
		logger.warn("INSERT failed.");
	} 
	catch (DataAccessException e) {
	    logger.warn("Exception occurred during storage access.", e);
	    throw e;
	}
    }

    /**
     * 既存の同意情報を指定されたSPToUと現在時刻で更新する．
     */
    @Override
    public void updateEntry(String principalName, String relyingPartyId, SPToU sptou)
    {
        try {
	    String version = sptou.getVersion();
	    String text = sptou.getText();
            // The stored acceptance time is the server clock at the moment of the update.
            Timestamp acceptanceDate = new Timestamp(System.currentTimeMillis());

            // Bind order is version, text and date, then the principal and relying party id that
            // select the row.
            int result = simpleJdbcTemplate.update(update_stmt,
		    new Object[]{ version, text, acceptanceDate, principalName, relyingPartyId });
            if (result == 1)
                logger.debug("UPDATE OK");
            else
                logger.warn("UPDATE failed.");
        }
        catch (DataAccessException e) {
            logger.warn("Exception occurred during storage access.", e);
            throw e;
        }
    }
}
