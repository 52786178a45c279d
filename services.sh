#!/usr/bin/env bash
# Installs what is missing from Debian's packages, starts PostgreSQL and RabbitMQ on this machine, creates the
# database and its user (DATABASE_USER, DATABASE_PASSWORD, default jobs/jobs) and loads the schema.
set -e
cd "$(dirname "$0")"
missing=""
command -v pg_ctlcluster >/dev/null || missing="postgresql"
command -v rabbitmq-server >/dev/null || missing="$missing rabbitmq-server"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
if ! pg_isready -q; then
  # A socket lock left by a server that no longer runs stops the start when its process id is in use again.
  rm -f /var/run/postgresql/.s.PGSQL.*.lock
  service postgresql start
fi
service rabbitmq-server start
rabbitmqctl -q await_startup
rabbitmq-plugins -q enable rabbitmq_management >/dev/null

user=${DATABASE_USER:-jobs}
password=${DATABASE_PASSWORD:-jobs}
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
select 'create role "$user" login password ''$password''' where not exists (select from pg_roles where rolname = '$user')\gexec
select 'create database jobs owner "$user"' where not exists (select from pg_database where datname = 'jobs')\gexec
SQL
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=$password psql -q -h localhost -U "$user" -d jobs -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
echo "PostgreSQL and RabbitMQ are up"
