-- Table in which the stand-in persistence manager (JdbcPersistenceManager) keeps the sample
-- container-managed entity bean Product (samples/entity-ejb); applied on every run.
create table if not exists hpas_entity_product (
  code varchar(64) primary key,
  name varchar(128),
  price integer not null
);
