-- Acceptances of service providers' terms of use: one row for each user and SP.
CREATE TABLE sptou_acceptance (
    userId VARCHAR(255) NOT NULL,
    relayingPartyId VARCHAR(1024) NOT NULL,
    version VARCHAR(255) NOT NULL,
    text CLOB NOT NULL,
    acceptanceDate TIMESTAMP NOT NULL,
    PRIMARY KEY (userId, relayingPartyId)
);
